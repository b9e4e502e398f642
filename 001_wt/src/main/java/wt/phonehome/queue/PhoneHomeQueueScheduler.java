/*
 * Creating an instance schedules report generation: it asks WAFrequencyHelper for the first run
 * time, then requests a generation queue entry at that time with retry count 1.
 */
package wt.phonehome.queue;

import com.ptc.wa.create.WAFrequencyHelper;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class PhoneHomeQueueScheduler
{
    private static final Logger logger = LogR.getLogger(PhoneHomeQueueScheduler.class.getName());
    
    public PhoneHomeQueueScheduler()
    {
        if(logger.isDebugEnabled())
        {
           logger.debug(" IN : PhoneHomeQueueScheduler ");
        }

        final long firstRun = WAFrequencyHelper.getFirstRunTime();
        PhoneHomeQueueHelper.setUpGenerateQueue(1, new Timestamp(firstRun));
    }
}
