/**
 * Background loop that, once Init sets its running flag, sleeps 100 ms then calls the service's
 * CheckStatus, repeating until terminate clears the flag.
 */
class DataPollThreadOb extends Thread {
	MSRUsbService myMUS;
	volatile int myRunningFlg=0;

		public void Init(MSRUsbService myMUS)
		{
			myRunningFlg = 1;
			this.myMUS = myMUS;
		}

		public void terminate()
		{
			myRunningFlg = 0;
		}

	 	public void run()
	 	{
				while(myRunningFlg == 1) {
					try {
						sleep(100);
						myMUS.CheckStatus();
					} catch(java.lang.InterruptedException e)
					{
					}
				}
	 	}

}
