/*
 * On its own thread, advances the game's loading step, repaints and sleeps, until load progress
 * reaches 40.
 */
package unnamed;

final class RepaintThread extends Thread {


    RepaintThread(Game g) {        canvas = g;    }


    public final void run() {
        do
            try {
                // Exceptions are printed and the loop goes on, so only reaching 40 ends it.
                if (Game.loadProgress(canvas) >= 40)
                    break;
                Game.advanceLoad(canvas);
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(Game.repaintDelay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        while (true);
    }

    private final Game canvas;
}
