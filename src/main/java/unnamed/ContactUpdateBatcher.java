package unnamed;

import java.util.Vector;

/*
	Contact updates are cached while they keep coming in.
	
	When no more come for a while, the cached ones are saved together
*/
public final class ContactUpdateBatcher implements MessageHandler, Task, Runnable
{
	// logger 
	private final Logger log = Logger.getLogger(getClass().getName());
	
	// the updates 
	private Vector pending = new Vector();
	
	// last time a message was received... it can be used to flush the db
	// after this time gone
	private long lastReceived;
	
	// wait on write
	private boolean flushed;
	
	// loading notice
	private final NoticeSlot loadingNotice = new NoticeSlot();
	
	// status msg from contact: gets delayed 
	private final NoticeSlot statusNotice = new NoticeSlot();
		
	// flag if its running
	private boolean running;
	
	// delayed task runner
	private DelayedTaskRunner timer;
	
	public final short getMessageType()
	{
		return 78;
	}
	
	public ContactUpdateBatcher()
	{
		// timer
		timer = new DelayedTaskRunner(this);
	}
	
	/**
	 * After this, incoming updates are queued again and wait for the next timer flush.
	 */
	public final void resume()
	{
		// updates are cached again until the timer flushes them
		flushed = false;
	}
	
	/**
		when contact online update comes, we handle it so
	*/
	public final synchronized void dispatch(MsnService service, Element root)
	{
		// Child 77 (email) is required. An unknown email gets a new Buddy of type 34 in state 39,
		// which is stored only when it is saved.
		try
		{
			String email = root.getChild((short) 77).getString();
			
			// taking a pointer instance
			Buddy buddy = Notifier.getInstance().findBuddy(email);

			if (buddy == null)
			{
				buddy = new Buddy();
				buddy.service = service;
				buddy.email = email;
				buddy.type = 34;
                buddy.setState((byte) 39);
			}

            // the display name
            if (root.getChild((short) 84) != null)
                buddy.displayName = root.getChild((short) 84).getString();

            // if it has a status message
            if (root.getChild((short) 83) != null)
            {
                String statusMessage = root.getChild((short) 83).getString();

                // checking it out if the time is proper
                boolean updated = buddy.status.update(new TimestampedValue(statusMessage));

                // a changed status after the flush can raise a notice
                if (updated && flushed)
                {
                    // no notice for contacts in the states 39 and 40
                    if (buddy.state != 39 &&
                        buddy.state != 40)
                    {
                        // Any notice still on screen is dismissed first, so only one contact
                        // notice shows at a time.
                        if (ScreenManager.getInstance().getNoticeSource() == statusNotice)
                            ScreenManager.getInstance().dismiss(statusNotice);

                        // An empty status message raises no notice.
                        if (statusMessage.length() > 0)
                        {
                            // never show empty flash ;-)
                            Notice notice = new Notice((byte) 111, statusNotice,
                						Strings.getInstance().get("GIM.n_status") + ":" + " " +
										buddy.displayName + " - " + statusMessage);

                            // setting its priority to low
                            notice.priority = 1;
                            ScreenManager.getInstance().showNotice(notice);
                        }
                    }
                }
            }


            // and now we can check if it provides some status info
            if (root.getChild((short) 85) != null)
            {
                // The state is set after the notice check, so that check saw the previous state.
                byte status = (byte) root.getChild((short) 85).getInt();
                buddy.setState(status);
            }




            // Before the first flush, updates are debounced. Each message restarts a 2000 ms
            // timer. For example, messages at 0, 1500 and 3000 ms flush at 5000 ms. A buddy
            // updated twice is queued twice.
            if (!flushed)
            {
                // if the business logic is not ready to process
                // we should cache it!!!
                pending.addElement(buddy);
                lastReceived = System.currentTimeMillis();

                // to cancel and reschedule in 2 seconds
                timer.cancel();
                timer.scheduleAfter(2000);

                // put the loading screen
                if (ScreenManager.getInstance().getNoticeSource() != loadingNotice)
                    ScreenManager.getInstance().showNotice(loadingNotice, Strings.getInstance().get("GIM.loading_contacts"), 20000);
            }
            else
            {
                // remove the loading notice if its set!!
                if (ScreenManager.getInstance().getNoticeSource() == loadingNotice)
                    ScreenManager.getInstance().dismiss(loadingNotice);

                // save it through the Notifier
                Notifier.getInstance().save(buddy);
            }
		}
		catch (MessageException me)
		{
			if (log.errorEnabled)
				log.log("dispatch:",me);
		}			
	}

    /**
     * flushed is set first so that messages arriving from now on are saved one by one. The whole
     * batch is saved, then the queue is cleared.
     */
    public final synchronized void execute(DelayedTaskRunner timer)
    {
        flushed = true;

        // cancel to run again
        timer.cancel();

        // save all pending buddies
        Notifier.getInstance().save(pending);

        // get off screen the loading notice
        if (ScreenManager.getInstance().getNoticeSource() == loadingNotice)
            ScreenManager.getInstance().dismiss(loadingNotice);

        // clear the cache
        pending.removeAllElements();
    }
	
	/**
	 * Polls every 250 ms. It flushes once when updates are pending and more than 2000 ms have
	 * passed since lastReceived, then stops.
	 */
	public final void run()
	{
		running = true;
		
		while (running)
		{
			// time to flush
			if (pending.size() > 0 && 
				(System.currentTimeMillis() - lastReceived) > 2000)
			{
				running = false;
				flushed = true;
				
				// save all pending buddies
				Notifier.getInstance().save(pending);

				// get off screen the loading notice
				if (ScreenManager.getInstance().getNoticeSource() == loadingNotice)
					ScreenManager.getInstance().dismiss(loadingNotice);
				
				// clear the cache
				pending.removeAllElements();
			}
			
			// kinda sleep
			try { Thread.sleep(250); } catch (InterruptedException ex) {}
		}
	}

}
