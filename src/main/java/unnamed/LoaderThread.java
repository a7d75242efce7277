package unnamed;

final class LoaderThread extends Thread
{

    private final GameCore owner;

    private LoaderThread(GameCore gameengine, byte byte0)
    {
        owner = gameengine;
    }

    /**
     * The finished flag is false while checkResource runs and set to true once the result is
     * stored.
     */
    public final void run()
    {
        owner.finished = false;
        GameCore gameengine = owner;
        GameCore gameengine2 = owner;
        String s = owner.resourceName;
        String s1 = owner.resourcePath;
        boolean flag1 = gameengine2.checkResource(s, s1);
        gameengine.won = flag1;
        owner.finished = true;
    }

    LoaderThread(GameCore gameengine)
    {
        this(gameengine, (byte)0);
    }
}
