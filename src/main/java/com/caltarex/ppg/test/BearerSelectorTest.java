/*
 * Drives BearerSelector.getBearer from main and stops the JVM through out() at the first wrong
 * result. Tests 1 and 2 expect a BearerException for a null address vector and for a vector
 * holding two addresses. Test 3 then tries every standard bearer below BEARER_NX with every
 * delivery method for one number and expects the selected bearer back. The loop after it calls
 * test_nx_push for test numbers 3 to 6 with a forced bearer that steps up at tests 5 and 6.
 */
package com.caltarex.ppg.test;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.main.BearerException;
import com.caltarex.ppg.main.BearerSelector;

import java.util.Vector;

public class BearerSelectorTest {
	
	/**
	 * Only prints the handset and user profile tables and the signature of the method under test;
	 * it checks nothing and main does not call it.
	 */
	public static void testDescription(){
		System.out.println("-> Handset profile");
		System.out.println("\t-> profil sms : sms only");
		System.out.println("\t-> profil wap11: wap 1.1");
		System.out.println("\t-> profil wap121: wap 1.2.1");
		System.out.println("\t-> profil mms : wap 1.2.1 + mms");
		System.out.println("-> User profile management ");
		System.out.println("\t-> user profile 1 : msisdn=+33600000001 handset profile none");
		System.out.println("\t-> user profile 2 : msisdn=+33600000002 handset profile sms");
		System.out.println("\t-> user profile 3 : msisdn=+33600000003 handset profile wap11");
		System.out.println("\t-> user profile 4 : msisdn=+33600000004 handset profile wap121");
		System.out.println("\t-> user profile 5 : msisdn=+33600000005 handset profile mms");
		System.out.println("-> Choice of used bearer for push");
		System.out.println("\t-> Tested class : com.caltarex.ppg.push.main.BearerSelector");
		System.out.println("\t-> Called method :  public int getBearer(Vector clientAddresses,int selectedBearer,boolean bearerRequired,int deliveryMethod) throws BearerException ;");
		System.out.println("\t-> possible bearers  : cf com.caltarex.ppg.dtd.DTDUtils class");
		
	}
	
	/**
	 * Ends the whole run after printing, so one failing check skips all later tests; the exit
	 * status is 0 in every case, so only the printed text tells the outcome.
	 */
	public static void out(String msg){
		System.out.println(msg);
		System.exit(0);
	}

	/**
	 * Puts msisdn alone in the vector, because getBearer rejects an empty or multi-entry vector.
	 * For each bearer i from BEARER_NX up to BEARER_SIZE - 1 it calls getBearer with
	 * bearerRequired set to true for every delivery method k.
	 */
	public static void test_nx_push(int count,String msisdn,int bearerForced,BearerSelector bearerSelector){
			Vector clientAddresses=new Vector();
			clientAddresses.add(msisdn);
			System.out.println("Test " + count + " for msisdn "+msisdn);
			for (int i=DTDUtils.BEARER_NX;i<DTDUtils.BEARER_SIZE;i++){
				// j is never read, so each bearer's pass simply runs twice.
				for(int j=0;j<2;j++){
					boolean bearerRequired=true ;
					for(int k=0;k<DTDUtils.DEL_SIZE;k++){
						try {
							int bearer=bearerSelector.getBearer(clientAddresses,i,bearerRequired,k) ;
							System.out.println("choosen bearer " + DTDUtils.getBearerString(bearer));
							// With the bearer required, the selector must return exactly i;
							// otherwise it must fall back to bearerForced.
							if (bearerRequired){
								if (bearer!=i)
									out("Test "+count+" : NOK (bearer "+bearerForced+" is not taken correctly for bearer "+i+",bearerRequired=" + bearerRequired +")");
							}else if (bearer!=bearerForced)
									out("Test "+count+" : NOK (bearer "+bearerForced+" is not taken correctly for bearer "+i+",bearerRequired=" + bearerRequired +")");
							System.out.println("Test " + count  + " : OK");
						} catch (BearerException e) {
							// An exception is accepted only when the bearer is required and i
							// differs from bearerForced, meaning this handset cannot take that
							// bearer.
							if (!bearerRequired){
								out("Test " + count + " : NOK (nx push : invalid raised BearerException,"+e.getMessage()+")");
							}else if (i==bearerForced){
								out("Test " + count + " : NOK (nx push : invalid raised BearerException,"+e.getMessage()+")");
							}
						}
						
					} // end for
					
					bearerRequired=false ;
					for(int k=0;k<DTDUtils.DEL_SIZE;k++){
					
					} //end for
				}
			}
	}
	public static void main (String[] args){
		BearerSelector bearerSelector=new BearerSelector();
		// Passing null for the vector must throw before any profile lookup; reaching the out()
		// call below means nothing was thrown.
		System.out.println("Test 1 : get bearer for null Vector -> BearerException (\"no client address provided\") ");
		try {
			bearerSelector.getBearer(null,0,false,0);
			out("Test 1 : NOK");
		} catch (BearerException e) {
			System.out.println("Test 1 : OK");
		}
		System.out.println("Test 2 : clientAddress size = 2 -> BearerException (\"multiple client addresses not supported\")");
		try {
			// OK is printed only when the exception arrives; without one the run goes on silently.
			Vector clientAddresses=new Vector(2);
			clientAddresses.add("1");clientAddresses.add("2");
			bearerSelector.getBearer(clientAddresses,0,false,0);
		} catch (BearerException e) {
				System.out.println("Test 2 : OK");
		}
		String msisdn="+33600000001";
		int testNo=3;
		System.out.println("Test 3 : no defined profile for msisdn "+msisdn) ;
		System.out.println("All combinations of selected bearer, bearerRequired and delivery method") ;
		Vector clientAddresses=new Vector();
		clientAddresses.add(msisdn);
		// Covers only bearer values 0 to BEARER_NX - 1, the ones this test treats as standard; the
		// nx values are left to test_nx_push.
		for (int i=0;i<DTDUtils.BEARER_NX;i++){
			for(int j=0;j<2;j++){
				boolean bearerRequired=true ;
				for(int k=0;k<DTDUtils.DEL_SIZE;k++){
					try {
						// The number has no handset profile, so the selector is expected to echo
						// the requested bearer whatever the delivery method.
						if (bearerSelector.getBearer(clientAddresses,i,bearerRequired,k)!=i){
							out("Test " + testNo  + " : NOK (standard wap)");
						}
					} catch (BearerException e) {
						// an exception is only tolerated for the SMS bearer, required, confirmed delivery
						if (i!=DTDUtils.BEARER_SMS || !bearerRequired || k!=DTDUtils.DEL_CONFIRMED)
							out("Test " + testNo  + " : NOK (standard wap)");
					}
				}
				bearerRequired=false ;
				for(int k=0;k<DTDUtils.DEL_SIZE;k++){
				
				}
			}
		}
	
		// Test 3 and test 4 run with BEARER_NX_SMS_TEXT. Test 5 runs with that value plus 1, and
		// test 6 with that value plus 2.
		int bearerForced=DTDUtils.BEARER_NX_SMS_TEXT;
		// testNo keeps the value 3 given before test 3, so this loop runs test_nx_push four times,
		// for 3 to 6.
		for(; testNo<7;testNo++){
			if (testNo==3)
				msisdn="+33600000001";
			if (testNo==4)
				msisdn="+33600000002";
			if (testNo==4)
				msisdn="+33600000003";
			if (testNo==5){
				msisdn="+33600000004";
				bearerForced++;
			}
			if (testNo==6){
				msisdn="+33600000005";
				bearerForced++;
			}
			test_nx_push(testNo,msisdn,bearerForced,bearerSelector);
		}
		
	}
}
