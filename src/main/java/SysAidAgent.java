/**
 * Entry point; any exception from the agent is reduced to its message and a failing exit status.
 */
public class SysAidAgent {
 	
 	public static void main(String[] args ) {
 		try {
 			MacSysAidAgent.service(args);
 		} catch (Exception e) {
	        System.out.println(e.getMessage());
	        System.exit(1);
 		}
  	} /* agent main */

}
