public class VersionCheck {
    public static void main(String args[]) {

      // The installed Java version
      String version = System.getProperty("java.version");

      String vars[] = new String[3];      // Versions to compare against

      vars[0] = "1.3";
      vars[1] = "1.4";
      vars[2] = "1.5";

      int x=1;
      for(int i=0;i<vars.length;i++)
      	{
      		// compareTo gives the first character difference; a version at or above the one
      		// compared against, such as "1.8.0" or "17.0.15" against "1.3", ends with status 0.
      		x=version.compareTo(vars[i]);
      		if (x >= 0) {x = 0;i = vars.length;}
      }

      System.exit(x);

    }
}
