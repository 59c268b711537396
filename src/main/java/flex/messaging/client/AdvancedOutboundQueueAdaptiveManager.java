/*
 * Adapts how many messages an outbound queue processor may send to one client by measuring its own
 * send rate and using the rate difference the client reports. isUnderFrequencyLimit runs for each
 * outgoing message and first checks the message against the current MessageFrequency. It then
 * opens an AdaptiveWindow and tags that message with a start header. Once the window closes, it
 * tags the message with a stop header carrying the measured rate and passes that rate to
 * setCurrentFrequency, which raises or lowers the frequency by a step scaled to the window's
 * length. setClientRateDifference stores the client's reply, and the next adjustment consumes it.
 */
package flex.messaging.client;

import flex.messaging.config.ThrottleSettings;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.services.messaging.MessageFrequency;
import flex.messaging.services.messaging.ThrottleManager;

public class AdvancedOutboundQueueAdaptiveManager {
    
    /**
     * Message header used to exchange adaptive frequency measurements with the client.
     */
    public static final String ADAPTIVE_FREQUENCY_HEADER = "DSAdaptiveFrequency";  
   
    /**
     * Log category for adaptive frequency messages. 
     */
    public static final String LOG_CATEGORY_FLEXCLIENT_ADAPTIVE = "Client.FlexClient.Adaptive";
    
    private static final int ONE_SECOND = 1;
    private static final double ONE_SECOND_MILLIS = 1000.0;
    private static final int UNINITIALIZED_FREQUENCY = -1;
    
    /**
     * -1 means no client report is pending; any other value makes the next adjustment lower the
     * frequency and then resets this field to -1.
     */
    private int clientRateDifference = -1;
    private CurrentFrequency currentFrequency;
    private AdaptiveWindow adaptiveWindow;
    /**
     * Base step applied per second of window; also the floor used whenever a computed frequency
     * would be zero or negative.
     */
    private int frequencyStepSize;
    
    private final FlexClientOutboundQueueProcessor processor;
    
    public AdvancedOutboundQueueAdaptiveManager(FlexClientOutboundQueueProcessor processor) {
        this.processor = processor;
    }

    public boolean isUnderFrequencyLimit(Message message) {
        // If the frequency was last set more than three seconds ago, it is dropped along with any
        // open window, so tracking restarts from the base step size.
        if (currentFrequency != null && (currentFrequency.getFrequencyUpdateTimeInSeconds() > 3)) {
            currentFrequency = null;
            adaptiveWindow = null;
        }
        
        //Check the frequency limit
        if (currentFrequency != null && !currentFrequency.checkLimit()) {
            return false;
        }
        // With no current frequency, setCurrentFrequency takes its first branch, so the -1
        // argument is ignored and the step size becomes the initial frequency.
        if (currentFrequency == null) {
            this.setCurrentFrequency(UNINITIALIZED_FREQUENCY);
        }
        //Not limited so note it in our frequency tracking
        if (adaptiveWindow == null) {
            adaptiveWindow = new AdaptiveWindow();
            
            if (Log.isDebug()) {
                Log.getLogger(LOG_CATEGORY_FLEXCLIENT_ADAPTIVE).debug(this.getQueueProcessorString() + 
                                " is requesting the client to start measuring its message receive rate.");
            }
            // Only the message that opens a window carries the start header.
            message.setHeader(ADAPTIVE_FREQUENCY_HEADER, adaptiveWindow.getStart());
        }
        adaptiveWindow.numberOfMessages++;

        // A window closes only after counting at least the current frequency of messages and
        // lasting at least one second; with a frequency of 20, for example, 20 messages after 0.8
        // s keep the window open.
        if (adaptiveWindow.numberOfMessages >= getCurrentFrequency() && adaptiveWindow.getIntervalInSeconds() >= ONE_SECOND) 
        {
            double rate = adaptiveWindow.getRate();
            if (Log.isDebug()) {
                Log.getLogger(LOG_CATEGORY_FLEXCLIENT_ADAPTIVE).debug(this.getQueueProcessorString() + 
                        " is requesting the client to report back its message receive difference." +
                        " Current server send rate is " + rate + " msg/sec." );
            }
            
            message.setHeader(ADAPTIVE_FREQUENCY_HEADER, adaptiveWindow.getStop() );
            // This call must come before the window is cleared, because setCurrentFrequency reads
            // the window's interval.
            this.setCurrentFrequency(rate);
            
            adaptiveWindow = null;
        }
        
        return true;
    }

    public int getCurrentFrequency() {
        return currentFrequency == null? UNINITIALIZED_FREQUENCY : currentFrequency.messageFrequency.messageHistorySize;
    }
    
    public void setAdaptiveFrequencyStepSize(int frequencyStepSize) {
        this.frequencyStepSize = frequencyStepSize;
    }

    public void setClientRateDifference(int value) {
        if (Log.isDebug()) {
            Log.getLogger(LOG_CATEGORY_FLEXCLIENT_ADAPTIVE).debug("The reported frequency difference for "
                            + getFlexClientString() + "' is " + value + " msg/sec.");
        }
        this.clientRateDifference = value;
    }
    
    public void updateMessageFrequencyOutgoing() {
        if (currentFrequency != null) {
            currentFrequency.messageFrequency.updateMessageFrequency();
        }
    }
    
    protected void setCurrentFrequency(double serverSendRate) {
        int potentialFrequency;
        
        if (currentFrequency == null) {
            this.currentFrequency = new CurrentFrequency();
            potentialFrequency = frequencyStepSize;
        } else {
            // Example: with a step size of 10 and a 1.5 s window, the step is 15; if the current
            // frequency is 20 and the rate of 24.6 rounds to 25 with no client report, the new
            // frequency is 35, but with a report it becomes 5.
            int serverSendRateInt = (int) Math.round(serverSendRate);
            double intervalSeconds = adaptiveWindow.getIntervalInSeconds();
             
            int step = frequencyStepSize;
            if (intervalSeconds > 0) {
                step = (int) Math.rint(intervalSeconds * frequencyStepSize);
            }
            
            if (clientRateDifference == -1 &&  serverSendRateInt >= getCurrentFrequency()) {
                potentialFrequency = getCurrentFrequency() + step;
            } else {
                potentialFrequency = getCurrentFrequency() - step;
                clientRateDifference = -1;
            }
        }
        
        // For example, a current frequency of 5 minus a step of 15 gives -10, which is replaced by
        // the step size.
        potentialFrequency = potentialFrequency <= 0 ? frequencyStepSize : potentialFrequency;
        
        currentFrequency.setFrequency(potentialFrequency);
        if (Log.isDebug()) {
            Log.getLogger(LOG_CATEGORY_FLEXCLIENT_ADAPTIVE).debug(this.getQueueProcessorString() + " is using the adaptive frequency of " + potentialFrequency + '.');
        }
        
    }
    
    private String getQueueProcessorString() {
        return "Outbound queue processor for " + this.getFlexClientString();
    }
    
    private String getFlexClientString() {
        return "FlexClient '" + this.processor.getFlexClient().getId() + "' over endpoint '" + this.processor.getEndpointId() + "'";
    }
    
    static class AdaptiveWindow {
        static final String START = "start";
        static final String STOP = "stop";
        static final String RATE_SEPERATOR = "_;_";
        
        int numberOfMessages;
        long startTime;
        
        AdaptiveWindow() {
            long currentTime = System.currentTimeMillis();
            startTime = currentTime;
        }
        
        double getIntervalInSeconds() {
            long now = System.currentTimeMillis();

            // Equal timestamps count as one millisecond, so getRate never divides by zero.
            long interval = (now == startTime)? 1 : (now - startTime);
            return interval / 1000.0;
        }
        
        double getRate() {
            double serverMessageSendRate = numberOfMessages / getIntervalInSeconds();
            // Rounds to two decimals: 7 messages over 3 s gives 2.333, which is reported as 2.33.
            serverMessageSendRate = Math.round(serverMessageSendRate * 100.0) / 100.0;
            
            return serverMessageSendRate;
        }
        
        String getStart(){
            return START;
        }
        
        String getStop(){
            // Yields a value such as "stop_;_2.33"; getRate is called again here, so it reads the
            // clock anew.
            return STOP + RATE_SEPERATOR + getRate();
        }
    }
    
    static class CurrentFrequency {
        MessageFrequency messageFrequency;
        
        long frequencyUpdateTime;
        
        double getFrequencyUpdateTimeInSeconds() {
            long now = System.currentTimeMillis();

            // An unset update time or the same millisecond counts as one millisecond.
            long interval = (frequencyUpdateTime == 0 || now == frequencyUpdateTime)? 1 : (now - frequencyUpdateTime);
            return interval / ONE_SECOND_MILLIS;
        }
       
        boolean checkLimit() {
            // Checks the limit under the IGNORE policy, and only an OK result lets the message
            // through.
            ThrottleManager.ThrottleResult throttleResult = messageFrequency.checkLimit(messageFrequency.messageHistorySize, ThrottleSettings.Policy.IGNORE);
            return throttleResult.getResult() == ThrottleManager.ThrottleResult.Result.OK;
        }
        
        void setFrequency(int frequency) {
            messageFrequency = new MessageFrequency(frequency);
            // Stamping the time here restarts the three-second staleness check in
            // isUnderFrequencyLimit.
            frequencyUpdateTime = System.currentTimeMillis();
        }
    }
}
