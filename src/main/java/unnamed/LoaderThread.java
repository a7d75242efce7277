package unnamed;

final class LoaderThread extends Thread
{

    private final GameEngine owner;

    private LoaderThread(GameEngine gameengine, byte byte0)
    {
        owner = gameengine;
    }

    /**
     * The loading flag is false while checkResource runs and set to true once the result is
     * stored.
     */
    public final void run()
    {
        owner.loading = false;
        GameEngine gameengine = owner;
        GameEngine gameengine2 = owner;
        String s = owner.resourceName;
        String s1 = owner.resourcePath;
        boolean flag1 = gameengine2.checkResource(s, s1);
        gameengine.resourceFound = flag1;
        owner.loading = true;
    }

    LoaderThread(GameEngine gameengine)
    {
        this(gameengine, (byte)0);
    }
}
