/**
 * A dummy startup class that exits immediately.
 */
public class PreInit
{

    public static void main(String[] args)
    {
        // Does no work; exit status 0 only shows the JVM started.
        System.exit(0);
    }
}
