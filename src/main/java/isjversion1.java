/**
 * Checks each argument of the form version:vendor:platform against the running JVM. It prints 71
 * on the first argument that matches, or 22 if none matches, and exits with status 0 either way. A
 * version starting with 1.0 or A always passes; one starting with 1.1 passes only if
 * java.awt.event.ActionEvent loads. A vendor or platform field other than A must be a prefix of
 * java.vendor or os.name.
 */
public class isjversion1{
  
  public static void bail(int retVal) {
    System.out.print(retVal);
    System.out.print(System.getProperty("line.separator", "\n"));
    System.exit(0);
  }
  
  
  public static void main(String args[]){
    for (int i=0; i < args.length; i++){
      int sepLoc = args[i].indexOf(':');
      String verSub = args[i].substring(0, sepLoc);
      sepLoc++;
      int endLoc = args[i].indexOf(':', sepLoc);
      String vendSub = args[i].substring(sepLoc, endLoc);
      endLoc++;
      String platSub = args[i].substring(endLoc, args[i].length());
      
      if (verSub.startsWith("1.1")) {
	Class c = null;
	try { 
	  c = Class.forName("java.awt.event.ActionEvent"); 
	}
	catch (Throwable t) {}
	if (c == null) {
	  continue;
	}
      }
      else if (!verSub.startsWith("1.0")
	       && !verSub.startsWith("A")) {
	continue;
      }
      
      if (!vendSub.equals("A")) {
	String val = System.getProperty("java.vendor", "") ;
	if (!val.startsWith(vendSub)) {
	  continue;
	}
      }
      
      if (!platSub.equals("A")) {
	String val = System.getProperty("os.name", "");
	if (!val.startsWith(platSub)) {
	  continue;
	}
      }
      bail(71);
    }
    bail(22);
  }
}
