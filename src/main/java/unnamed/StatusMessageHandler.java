package unnamed;

public final class StatusMessageHandler implements MessageHandler
{
	private final Logger log = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Child 84 sets the user name and child 83 the status. An account is created when none exists,
	 * and the account is saved in every case that does not throw.
	 */
	public final void dispatch(MsnService service, Element el)
	{
		try
		{
			UserProfile account = Accounts.getInstance().account;
			
			if (account == null) // instantiate it!
				account = new UserProfile();
			
			if (el.getChild((short) 84) != null)
				account.userName = el.getChild((short) 84).getString();

			if (el.getChild((short) 83) != null)
			{
				String newStatus = el.getChild((short) 83).getString();
				
				// The own status is updated only when the text differs, so the stored timestamp is
				// kept for an unchanged status.
				if (!el.getChild((short) 83).getString().equals(account.blogs.current.text))
					account.blogs.update(new TimestampedValue(newStatus));
			}
	
			// save it
			Accounts.getInstance().store(this, account);
			
		}
		catch (MessageException me)
		{
			if (log.errorEnabled)
				log.log("dispatch:",me);
		}		
	}

	public final short getMessageType()
	{
		return 89;
	}
}
