/*
 * Collects request durations as a count and running average per metric and outcome, and writes
 * them as XML stat elements. Static flags set by configure and setPermitApi decide which metrics
 * are enabled. startTiming hands out a Timing only for enabled or special metrics, and
 * Timing.finish folds its duration into the shared manager's metrics under that object's lock.
 * merge and clear take the same lock. The per-outcome maps are created in the constructor and
 * never removed, so lookups by outcome always find a map.
 */
package com.att.uve;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

final class Metrics
{  
  /**
   * One inner map per Outcome, filled by the constructor; clear empties the inner maps but keeps
   * them.
   */
  private HashMap<Outcome, HashMap<Metric, Stat>> statsByOutcome = new HashMap<Outcome,HashMap<Metric, Stat>>();
  
  /**
   * Static flags are shared by every instance. configure resets the two enabled flags but leaves
   * permitApi as set by setPermitApi.
   */
  static boolean apiEnabled = false;
  static boolean profEnabled = false;
  static boolean permitApi = true;
  
  Metrics()
  { 
    for (Outcome oc : Outcome.values())
    {
      statsByOutcome.put(oc, new HashMap<Metric, Stat>());      
    }
  }
  
  /**
   * The two keys are the attribute names serialize writes for this outcome; for example, success
   * produces scnt and savg.
   */
  enum Outcome 
  {
      success("scnt", "savg"),
      failure("fcnt", "favg"),
      other("ocnt", "oavg");
      
      final String countKey;
      final String averageKey;
      
      Outcome(String countKey, String averageKey)
      {
          this.countKey = countKey;
          this.averageKey = averageKey;
      }    
  }
  
  /**
   * Unknown tokens are ignored, and all or none ends parsing at once. "api,prof" enables both.
   * "api,none" enables api, then none turns both off. "api, prof" enables only api, because the
   * token " prof" keeps its leading space and matches nothing. Null, empty or "none" leaves both
   * off.
   */
  static void configure(String configuredTypes)
  {
      apiEnabled = false;
      profEnabled = false;
      
      if (configuredTypes != null && configuredTypes.length() != 0 && !"none".equalsIgnoreCase(configuredTypes))
      {
          String[] types = configuredTypes.split(",");
          for (int i=0; i<types.length; i++)
          {
              if ("all".equalsIgnoreCase(types[i]))
              {
                  apiEnabled = true; profEnabled = true;
                  break;
              }
              else if ("api".equalsIgnoreCase(types[i]))
              {
                  apiEnabled = true;
              }
              else if ("prof".equalsIgnoreCase(types[i]))
              {
                  profEnabled = true;
              }
              else if ("none".equalsIgnoreCase(types[i]))
              {
                  apiEnabled = false; profEnabled = false;
                  break;
              }
          }
      }
      else
      {
          // default to none
          apiEnabled = false; profEnabled = false; 
      }
      
      UveLog.logVerbose("DCMMetrics", "Permit api metrics: " + permitApi + " Report api metrics: " + apiEnabled + " Report prof metrics: " + profEnabled);
  }
  
  static void setPermitApi(boolean p)
  {
      permitApi = p;
  }
  
  /**
   * The category prefix api or prof chooses which flag enables the metric. The special suffix lets
   * startTiming time it even when that flag is off.
   */
  enum Metric
  { 
      stbdisengage("api"),
      stbdisplaypage("api"),
      stbengage("api"),
      stbsendcommand("api"),
      stbstarthostmode("api"), 
      discover("api.special"),      
      refreshstbs("api"),
      reset("api"),
      sendlog("api"),
      startmulticast("api"),
      stopmulticast("api"),
      activity("api"),
      adjprograms("api"),
      currentchannel("api"),
      info("api"),
      isapprunning("api"),
      listen("api"),
      openurl("api"),
      recordings("api"),
      remote("api"),
      seektime("api"),
      sendevent("api"),
      subtitles("api"),
      tunetoletters("api"),
      tunetonumbers("api"),
      tunetourl("api"),
      compcmd("prof"),
      svcpathcheck("prof"),
      dcmhello("prof.special"),
      dcmusestb("prof"), 
      dcmstopusingstb("prof"),
      dcmuploadlog("prof"),
      dcmsniff("prof"),
      dcmreport("prof"),
      dcmgethostmodecert("prof"),
      dcmkeepalive("prof");
      
      final String category;
      Metric(String category)
      {
          this.category = category;
      }
      
      public final boolean isEnabled()
      {
          // An api metric needs both permitApi and apiEnabled; with permitApi false every api
          // metric is off whatever configure set.
          return ( permitApi && apiEnabled && this.category.startsWith("api") ) || (profEnabled && this.category.startsWith("prof"));        
      }
  } 
  
  /**
   * Returns null for a null metric or one that is disabled and not special, so callers must check
   * the result. An endTime of 0 tells finish to stamp the current time.
   */
  static Timing startTiming(Metric metric)
  {
    Timing result = null;      
    if (metric != null && (metric.isEnabled() || metric.category.endsWith("special")))
    {
	    Timing timing = new Timing(metric);
	    timing.startTime = System.currentTimeMillis();
	    timing.endTime = 0;        
	    result = timing;  
    }    
    return result;    
  }

  /**
   * Same gating as startTiming, but the start time is supplied by the caller.
   */
  static Timing startTimingAt(Metric metric, long startTime)
  {
    Timing result = null;      
    if (metric != null && (metric.isEnabled() || metric.category.endsWith("special")))
    {	
	    Timing timing = new Timing(metric);
	    timing.startTime = startTime;
	    timing.endTime = 0;        
	    result = timing;  
    }    
    return result;    
  }
  
  /**
   * Locks only this object, not metricsToMerge. Existing Stat objects of this instance are updated
   * in place.
   */
  final void merge(Metrics metricsToMerge)
  {        
    synchronized (this)
    { 
    	if (metricsToMerge != null && metricsToMerge.hasData())
    	{
		    Stat newstat = null;            
		    Stat oldstat = null;
		    int totalCount;
		    float avg;
    		
		    for (Outcome oc : Outcome.values())
		    {
			    // Merge in the contents of metricsToMerge -> this;
			    for ( Metric m : metricsToMerge.statsByOutcome.get(oc).keySet())
			    {  
				    newstat = metricsToMerge.statsByOutcome.get(oc).get(m);
				    if (this.statsByOutcome.get(oc).containsKey(m))
				    {
					    oldstat = this.statsByOutcome.get(oc).get(m);
				    }
				    else
				    {
					    oldstat = new Stat();
				    } 
				    // calculate new stats
				    totalCount = newstat.cnt + oldstat.cnt;
				    // Count-weighted average: old count 2 with average 10 and new count 3 with
				    // average 20 give (20 + 60) / 5 = 16.
				    avg = ((oldstat.avg * (float)oldstat.cnt) + (newstat.avg * (float)newstat.cnt))/(float)(oldstat.cnt + newstat.cnt);            			
				    oldstat.cnt = totalCount; oldstat.avg = avg;
        			
				    // Needed when oldstat was freshly created; for an existing entry it puts back
				    // the same object.
				    this.statsByOutcome.get(oc).put(m, oldstat);
			    } 
		    }
    	}
    }                
  }
  
  /**
   * True if any outcome map has any entry, whatever that entry's count.
   */
  final boolean hasData()
  {
      for (Outcome oc : Outcome.values())
      {
        if (this.statsByOutcome.get(oc).size() > 0)
        {
            return true;
        }
      }
      return false;
  }
  
  final void clear()
  {
    synchronized (this)
    {
	    for (Outcome oc : Outcome.values())
	    {
	    	this.statsByOutcome.get(oc).clear();
	    }
    }
  }
  
  /**
   * Only the special metrics are checked, since startTiming records them even when their category
   * is off. The api branch looks at apiEnabled alone, not permitApi. This works on the shared
   * manager's metrics.
   */
  static void removeDisabled()
  {
      for (Metric metric : Metric.values())
      {		  
	      if (metric.category.endsWith("special"))
	      {
	          for (Outcome oc : Outcome.values())
	          {
	              if (uveManager.instance.metrics.statsByOutcome.get(oc).containsKey(metric))
	              {
	                  if (metric.category.startsWith("api") && !apiEnabled)
	                  {
	                      UveLog.logDebug("DCMMetrics", "CCW removing api metric " + metric.toString());
	                      uveManager.instance.metrics.statsByOutcome.get(oc).remove(metric);
	                  }
	                  else if (metric.category.startsWith("prof") && !profEnabled)
	                  {
	                      uveManager.instance.metrics.statsByOutcome.get(oc).remove(metric);
	                      UveLog.logDebug("DCMMetrics", "CCW removing prof metric " + metric.toString());
	                  }
	              }            
	          }
	      }
      }
  }
  
  /**
   * Metrics are visited in declaration order. A metric with data under several outcomes gets a
   * single stat element carrying each outcome's pair. For example, 3 successes averaging 12.5 and
   * 1 failure at 40 give scnt 3, savg 12.50, fcnt 1 and favg 40.00. Locale.US keeps the decimal
   * point, and entries with a zero count are skipped.
   */
  static void serialize(Metrics dcmmetrics, XmlSerializer serializer) throws IOException      
  { 
      Stat stat = null;
      boolean foundData = false;
    
      for (Metric metric : Metric.values()) 
      {
          foundData = false;
          for (Outcome oc : Outcome.values())
          {
              if (dcmmetrics.statsByOutcome.get(oc).containsKey(metric))  
              {
                  stat = dcmmetrics.statsByOutcome.get(oc).get(metric);
                  if (stat.cnt > 0)
                  {       
                      if (!foundData)
                      {
                          serializer.startTag("", "stat");
                          serializer.attribute("", "name", metric.toString());
                          foundData = true;
                      }
                      serializer.attribute("", oc.countKey, String.valueOf(stat.cnt));
                      serializer.attribute("", oc.averageKey, String.format(Locale.US, "%.2f", stat.avg));
                  }
              }
          }
          
          if (foundData)
          {
              serializer.endTag("", "stat");
          }
      }
  }  
  
  /**
   * An inner class, so each Stat needs an enclosing Metrics instance; this is why finish writes
   * metrics.new Stat().
   */
  final class Stat 
  {
      Stat() {}
      int cnt = 0; float avg = 0.0f;
      final void add(long value) {
        // The post-increment multiplies by the old count and divides by the new one: average 10
        // over 2 samples plus a 40 gives (20 + 40) / 3 = 20.
        this.avg = (this.avg * this.cnt++ + value) / this.cnt;
      }
  }      
  
  static final class Timing {
   long startTime = 0; long endTime = 0;
   private Metric metric;
   Timing(Metric metric) { this.metric = metric; }
   Timing(Timing copy) { this.startTime = copy.startTime; this.endTime = copy.endTime; this.metric = copy.metric; }   
   final void finish(Outcome outcome)
   {  
      // An endTime of 0 means none was set, so the current time is used; a preset endTime is kept.
      // A start of 1000 and an end of 1250 record 250.
      if (this.endTime == 0) { this.endTime = System.currentTimeMillis(); }           
      long duration = this.endTime-this.startTime;
      
      // Results always go into the shared manager's metrics, locked as merge and clear lock them.
      Metrics metrics = uveManager.instance.metrics;
      
      UveLog.logVerbose("DCMMetrics", outcome.toString() + ": " + this.metric + "=" + duration);   
      
      // Locks the same object that merge and clear lock, so a finish cannot interleave with them.
      synchronized (metrics)
      {
          if (metrics.statsByOutcome.get(outcome).containsKey(this.metric))
          {
            metrics.statsByOutcome.get(outcome).get(this.metric).add(duration);              
          }
          else
          {
            Stat stat = metrics.new Stat();
            stat.add(duration);
            metrics.statsByOutcome.get(outcome).put(this.metric,  stat);
          }
      }
      
   }    

   @Override
   public final String toString()
   {
     StringBuilder builder = new StringBuilder();
     builder.append(this.metric);
     builder.append(" startTime=").append(this.startTime);
     builder.append(" endTime=").append(this.endTime);
     return builder.toString();
   }
  }   
}
