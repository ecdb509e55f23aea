/**
 * Entry point; any exception from the agent is reduced to its message.
 */
public class SysAidAgent {
 	
 	public static void main(String[] args ) {
 		try {
 			MacSysAidAgent.service(args);
 		} catch (Exception e) {
	        System.out.println(e.getMessage());
 		}
  	} /* agent main */

}
