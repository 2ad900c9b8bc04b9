/*
 * Abstract base for one SIP transaction that holds its id, request, state code and a cancelled
 * flag, and reads timer durations from a shared TransactionManager. Subclasses create
 * TransactionTimer tasks, schedule them with scheduleTimer using the delay each carries, and
 * receive onTimeout when one fires. Once cancelled, timers B, E, F and G report 0 while the others
 * keep their configured values.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;

import java.util.TimerTask;

public abstract class Transaction implements HasId {
	private static final LogSink LOG = LoggerFactory.getLogger(Transaction.class);
	
	private TransactionId transactionId;
	private SipRequest request;
	private TransactionManager timerValues;
	private TransactionHandler transport;
	private boolean cancelled;
	private int state = 0;
	
	protected Transaction(
			TransactionId transactionId,
			SipRequest request,
			TransactionManager timerValues,
			TransactionHandler transport)
	{
		this.transactionId = transactionId;
		this.request = request;
		this.timerValues = timerValues;
		this.transport = transport;
	}
	
	/**
	 * Maps state codes 0 to 6; any other code gives "UNKNOWN".
	 */
	public static String stateName(int state) {
		switch (state) {
		case 0:
			return "UNDEFINED";
		case 1:
			return "CALLING";
		case 2:
			return "TRYING";
		case 3:
			return "PROCEEDING";
		case 4:
			return "COMPLETED";
		case 5:
			return "CONFIRMED";
		case 6:
			return "TERMINATED";
		}
		return "UNKNOWN";
	}
	
	public SipRequest getRequest(){
		return request;
	}
	
	public int getState(){
		return state;
	}

	public long getTimerA(){
		return timerValues.getTimerA();
	}
	
	public long getTimerB(){
		// A cancelled transaction reports 0 instead of the configured duration.
		if(isCancelled()) return 0;
		return timerValues.getTimerB();
	}
	
	public long getTimerC(){
		return timerValues.getTimerC();
	}
	
	public long getTimerD(){
		return timerValues.getTimerD();
	}
	
	public TransactionId getId(){
		return transactionId;
	}
	
	public long getTimerE(){
		if(isCancelled()) return 0;
		return timerValues.getTimerE();
	}
	
	public long getTimerF(){
		if(isCancelled()) return 0;
		return timerValues.getTimerF();
	}
	
	public long getTimerG(){
		if(isCancelled()) return 0;
		return timerValues.getTimerG();
	}
	
	public long getTimerH(){
		return timerValues.getTimerH();
	}
	
	public long getTimerI(){
		return timerValues.getTimerI();
	}

	public long getTimerJ(){
		return timerValues.getTimerJ();
	}
	
	protected TransactionManager getManager() {
		return timerValues;
	}
	
	public boolean isCancelled(){
		return cancelled;
	}
	
	/**
	 * Carries its own cancelled flag, set both by cancel and when the task runs, so subclasses can
	 * tell a pending timer from a spent one.
	 */
	protected  class TransactionTimer extends TimerTask{
		private char timerName;
		private long delay;
		private boolean cancelled=false;
		
		public TransactionTimer(char name,long delay){
			this.timerName=name;
			this.delay=delay;
		}
		
		public char getName(){
			return timerName;
		}
		
		public long getDelay(){
			return delay;
		}
		
		public boolean isCancelled(){
			return cancelled;
		}
		
		/** Cancel the timer */
		public boolean cancel(){
			cancelled=true;
			return super.cancel();
		}
		
		/** When this timer is timeout */
		public void run(){
			// The flag is set before onTimeout, so the handler already sees the timer as spent.
			cancelled=true;
			onTimeout(this);
		}
	}
	
	protected abstract void onTimeout(TransactionTimer timer);
	
	protected void scheduleTimer(TransactionTimer timer){
		// The delay passed to the manager is the one stored in the timer.
		timerValues.scheduleTimer(timer,timer.getDelay());
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled=cancelled;
	}

	protected void setState(int state) {
		// Logs the transition and stores the state without checking it.
		if(LOG.isErrorEnabled()) LOG.logFatal("setState:["+stateName(this.state)+"]->["+stateName(state)+"], transaction=["+getId()+"]");
		this.state=state;
	}
}
