/*
 * Computes retry deadlines in milliseconds, either from a given fixed interval or by randomised
 * exponential backoff. It keeps state between calls so that a pending deadline is reused.
 * scheduleNext is the entry point; reset clears the count, the deadline and the backoff flag, and
 * release also drops the config.
 */
package app.register;

import java.util.Random;

import app.log2.LogSink;
import logging.LoggerFactory;
import sip.core2.ImsFramework;

/**
 * 
 *	リトライ手順
 */

public class RetryBackoff {

	private static final LogSink	log = LoggerFactory.getLogger(RetryBackoff.class);

	private static Random	random = new Random();
	
	private ImsFramework			config;
	private int						retryCount = 0;
	private long					retryDeadline = -1;
	private boolean					backoffActive = false;
	
	public RetryBackoff(
			ImsFramework			config
			) {
		this.config = config;
	}
	

	/**
	 * 次のリトライ間隔を求める
	 * 時間単位は秒
	 */
	private long computeDelay(
			int				code,
			long			delta,
			boolean			fixed
			) {
		// While an earlier deadline is still ahead, its remaining time is returned rounded to the
		// nearest second and the count is left as is: 2499 ms gives 2, and 2500 gives 3.
		if(retryDeadline > 0L) {
			long nowtime = System.currentTimeMillis();
			if(retryDeadline > nowtime) {
				// ※残り時間を返す
				long remain = retryDeadline - nowtime;	// msec
				long tmRemain= remain/1000 + ( (retryDeadline - nowtime) % 1000 >= 500L? 1L: 0L );	// sec
				log.logDebug("start remaining retry timer,duration=["+ remain +"](msec)");
				return ( tmRemain );
			}
		}
		
		if(fixed || !this.shouldRetry(code)) {
			if(backoffActive) {
				backoffActive = false;
				retryCount = 0;
			}
			
			// 固定間隔によるリトライ
			log.logDebug("nextRetry,retry=["+retryCount+"],delta=["+delta+"]");
		} else {
			// Exponential Backoff
			if(!backoffActive) {
				backoffActive = true;
				retryCount = 0;
			}
			
			// On the first backoff step the count jumps to 1 unless the code is -3, which alone
			// takes the defaultDelay branch.
			if ((retryCount==0) && code!=-3) {
				retryCount++;
			}
			if(retryCount == 0) {
				delta = defaultDelay();
				log.logDebug("nextRetry,retry=["+retryCount+"],delta=["+delta+"]");
			} else {
				long base = baseDelay();
				long max = maxDelay();
				
				// Doubles from the base, caps at max, then keeps 50 to 99 percent: base 30 and
				// count 3 give 120, so delta lies between 60 and 118.
				long nextBase = (long)Math.min(max, base * Math.pow(2, retryCount-1));
				delta = nextBase*(50+random.nextInt(50))/100;
				log.logDebug("nextRetry,base=["+base+"],max=["+max+"],retry=["+retryCount+"],delta=["+delta+"]");
			}
		}
		
		retryCount++;
		return delta;
	}
	
	private long defaultDelay() {
		// Without a config the defaults are 3 seconds here, 30 for the base and 1800 for the cap.
		return (config == null) ? 3 : config.getLocalHandler().getLong(65564);
	}

	private long baseDelay() {
		return (config == null) ? 30 : config.getLocalHandler().getLong(65560);
	}
	
	private long maxDelay() {
		return (config == null) ? 30*60 : config.getLocalHandler().getLong(65561);
	}
	
	protected boolean shouldRetry(int code) {
		return true;
	}
	
	public void reset() {
		if(log.isDebugEnabled()) log.logInfo("reseting recovery manager");
		retryCount = 0;
		retryDeadline = -1;
		backoffActive = false;
	}
	
	public void release() {
		this.reset();
		this.config = null;
	}

	public long scheduleNext(int code, long expircacheVal, boolean fixed) {
		retryDeadline = System.currentTimeMillis() + computeDelay(code, expircacheVal, fixed) *1000L;
		return this.retryDeadline;
	}
}
