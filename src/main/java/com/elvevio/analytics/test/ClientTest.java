/*
 * Configures the shared RestClientHelper with a server domain, product name, key and user, clears
 * its error and posted counters, then posts one scripted sequence of analytics events, or in load
 * mode repeats that sequence from several threads. doTest builds a login event and a transaction
 * event, posts four funnel-step events linked to that transaction by its id, and finally re-posts
 * the transaction with a failed status. After posting, main waits on RestClientHelper.waitTillDone
 * and prints the posted total, elapsed seconds, error count and derived throughput from the
 * helper's counters.
 */
package com.elvevio.analytics.test;

import com.elvevio.analytics.entiry.AnalyticsEvent;
import com.elvevio.analytics.pojo.CustomerInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class ClientTest {

	private static final Logger logger = Logger.getLogger(ClientTest.class.getName());

    /**
     * The first command-line argument, when present, replaces the default server domain; every
     * setter and both counter resets run before init.
     */
    public static void main(String[] args) throws Exception {
    	RestClientHelper.setDebug(false);
    	RestClientHelper.setServerDomain(args.length > 0 ? args[0] : "https://api-uat.analytics.example");
    	RestClientHelper.setProductName("Test");
    	RestClientHelper.setApiKey("YOUR_API_KEY");
    	RestClientHelper.setApiUser("TEST_BACKEND");
    	RestClientHelper.resetErrorCount();
    	RestClientHelper.resetPostedCount();
    	RestClientHelper.init();
    	
    	// With this flag false, doTest runs once here and the threaded block below is skipped
    	// entirely.
    	boolean isLoadTest = false;
    	if(!isLoadTest) {
    		doTest();
    	}
    	long startTime = System.currentTimeMillis();
    	
    	if(isLoadTest) {
    		int threads = 10;
        	Thread thread[] = new Thread[threads];
        	long load = 100; 
        	// With 10 threads times 100 runs this is 1000 doTest calls, each posting seven events,
        	// so the printed count is calls rather than events.
        	long count = threads * load;
    		
    		System.out.println("Starting load of: "+count);
    		System.out.println("Threads: "+threads);
    		System.out.println("URL: "+RestClientHelper.getServerDomain());
    		
    		for(int t=0;t<threads;t++) {
	        	thread[t] = new Thread() {
	        		@Override
	        		public void run() {
	                	for(int n=0;n<load;n++) {		
	                		doTest();
	                	}
	        		}
	        	};
	        	thread[t].start();
    		}
    		
        	// Joining every thread makes sure all postEvent calls have been issued before
        	// waitTillDone is reached.
        	for(int t=0;t<threads;t++) {
        		thread[t].join();
        	}
    	}
    	System.out.println("waiting");
    	
    	RestClientHelper.waitTillDone(1);
		System.out.println("Done");
		
		long endTime = System.currentTimeMillis();
		// Integer division truncates, so a run shorter than one second gives 0 and the TPS line
		// then divides by 0.0, printing Infinity.
		long totalTimeSec = (endTime - startTime)/1000;
		long totalTxnPosted = RestClientHelper.getPostedCount();
		
		System.out.println("Total Txn      : "+totalTxnPosted);
		System.out.println("Total Time Sec : "+totalTimeSec);
		System.out.println("Error Count    : "+RestClientHelper.getErrorCount());
		System.out.println("TPS Achived    : "+totalTxnPosted/(totalTimeSec*1.0));
		System.out.println("Avg Time (ms)  : "+(endTime - startTime)/(totalTxnPosted*1.0));
    }
    
    /**
     * Internal test method to simulate sequence of events.
     */
    private static void doTest() {
    	CustomerInfo customerInfo = new CustomerInfo();
    	customerInfo.setCustomerName("Test Customer");
    	customerInfo.setCustomerId("123");
    	
    	AnalyticsEvent event = new AnalyticsEvent();
    	event.setEventName("app-login");
    	event.setStatus(true);
    	event.setStatusValue("Login-Ok");
    	event.setEventTxnId("Txn"+ UUID.randomUUID().toString());
    	event.setCustomerInfo(customerInfo);
    	RestClientHelper.postEvent(event, "add");
    	
    	// Reassigning event means every later extraKey1 and derived key points at this
    	// transaction's id, not the login event's id.
    	event = new AnalyticsEvent();
    	event.setEventName("txn-iap");
    	event.setEventTxnId("IAP-ID-"+UUID.randomUUID().toString());
    	event.setIntermediate(true);
    	event.setStatus(false);
    	event.setStatusValue("IAP-RC-In-Progress");
    	RestClientHelper.postEvent(event, "add", true);
    	
    	AnalyticsEvent eventIAP = new AnalyticsEvent();
    	eventIAP.setEventName("iap-init");
    	eventIAP.setStatus(true);
    	eventIAP.setStatusValue("IAP-Init-Ok");
    	eventIAP.setAmount(1000L);
    	eventIAP.setEventTxnId("Event"+UUID.randomUUID().toString());
    	
    	// extraKey1 ties each funnel step to the transaction id, while FunnelStepId rises 10, 20,
    	// 30, 40 within the same funnel id.
    	eventIAP.setExtraKey1(event.getEventTxnId());
    	eventIAP.setFunnelId("elvevio-iap");
    	eventIAP.setFunnelStepId(10);
		RestClientHelper.postEvent(eventIAP, "add");
    	
    	eventIAP = new AnalyticsEvent();
    	eventIAP.setEventName("iap-confirm");
    	eventIAP.setStatus(true);
    	eventIAP.setStatusValue("IAP-Confirm");
    	eventIAP.setPanBin("412345");
    	eventIAP.setEventTxnId("Event"+UUID.randomUUID().toString());

    	eventIAP.setExtraKey1(event.getEventTxnId());
    	eventIAP.setFunnelId("elvevio-iap");
    	eventIAP.setFunnelStepId(20);
		RestClientHelper.postEvent(eventIAP, "add");
    	
    	eventIAP = new AnalyticsEvent();
	    eventIAP.setEventName("iap-3ds-auth");
	    eventIAP.setStatus(true);
	    eventIAP.setStatusValue("IAP-3DS-AUTH-Y");
	    eventIAP.setPanBin("412345");
	    eventIAP.setEventTxnId("Event"+UUID.randomUUID().toString());

	    eventIAP.setExtraKey1(event.getEventTxnId());
	    eventIAP.setExtraKey2("XID-"+event.getEventTxnId());
	    // Capacity 2 matches the two entries put into this extra key-value map.
	    Map<String, Object> mapExtra = new HashMap<>(2);
	    mapExtra.put("mpi-status", "Y");
	    mapExtra.put("mpi-acc-id", "ACCID-"+event.getEventTxnId());
	    eventIAP.setExtraKv(mapExtra);
    	eventIAP.setFunnelId("elvevio-iap");
    	eventIAP.setFunnelStepId(30);
		RestClientHelper.postEvent(eventIAP, "add");
		
    	eventIAP = new AnalyticsEvent();
	    eventIAP.setEventName("iap-pg-auth");
	    eventIAP.setStatus(true);
	    eventIAP.setStatusValue("IAP-PG-AUTH-Y");
	    eventIAP.setPanBin("412345");
	    eventIAP.setEventTxnId("Event"+UUID.randomUUID().toString());
	    eventIAP.setExtraKey1(event.getEventTxnId());
	    eventIAP.setExtraKey2("PG-ID-"+event.getEventTxnId());
    	eventIAP.setFunnelId("elvevio-iap");
    	eventIAP.setFunnelStepId(40);
		RestClientHelper.postEvent(eventIAP, "upsert");
    	
    	// The same transaction object, still carrying its original txn id, is turned into a
    	// non-intermediate failure and sent with "update".
    	event.setStatus(false);
    	event.setStatusValue("IAP-RC-Failed");
    	event.setIntermediate(false);
    	RestClientHelper.postEvent(event, "update");
    }
}
