/*
 * Holds one user's profile: name, sync options, per-service accounts, license, string attributes,
 * state and login flag. It converts the profile to and from a Document of numbered elements.
 * buildFullPacket writes the fields that parse reads back. setLoggedIn(false) also invalidates the
 * license and overwrites the status that loadStatus and saveStatus keep in AppConfig under cus and
 * cust.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class UserProfile
{
   public String userName = "";
   
   public boolean dirty;
   
   public final SyncOptions options = new SyncOptions();
   
   public final Hashtable attributes = new Hashtable();
   
   private final Hashtable accounts = new Hashtable();
   
   public final BlogResponse blogs = new BlogResponse();
   
   public byte currentState = 36;

   public byte previousState = 39;
   
   public boolean loggedIn;
   
   /**
    * Starts invalid with no code; parse replaces it only when the packet has a license element.
    */
   public LicenseInfo license = new LicenseInfo( false, null );

   private final Logger log =
         Logger.getLogger( this.getClass().getName() );
   
   
   /**
    * Current moves into previous only on a real change: from 36, setState(40) gives previous 36
    * and current 40, and a second setState(40) changes nothing.
    */
   public final void setState( byte state )
   {
      if (state != this.currentState) {
         this.previousState = this.currentState;
         this.currentState = state;
      }
   }
   
   /**
    * Accounts are keyed by service, so an account of the same service replaces the earlier one.
    */
   public final void addAccount( Account entry )
   {
      this.accounts.put( entry.service, entry );
   }
   
   /**
    * The key must be what addAccount used, the account's service.
    */
   public final Account getAccount( String service )
   {
      return (Account) this.accounts.get( service );
   }
   
   /**
    * Copies the account values so buildFullPacket iterates over a separate Vector.
    */
   private Vector listAccounts()
   {
      final Vector list = new Vector();
      final Enumeration keys = this.accounts.elements();
      while (keys.hasMoreElements()) {
         final Object entry = keys.nextElement();
         list.addElement( entry );
      }
      return list;
   }
   
   /**
    * Unlike buildFullPacket, this carries no login flag, accounts, license or attributes, but adds
    * the server and fallback entries.
    */
   public final Document buildProfilePacket() throws MessageException
   {
      final Document doc = ObjectFactory.getInstance().newRecord();
      final Element root = doc.createElement( (short) 8901 );
      doc.setRoot( root );
      root.put( (short) 8902, this.userName );
      
      final Element nestedElm = doc.createElement( (short) 8905 );
      root.add( nestedElm );
      nestedElm.put( (short) 8906, this.options.mode );
      nestedElm.put( (short) 8907, this.options.interval );
      nestedElm.put( (short) 8908, this.options.host );
      nestedElm.put( (short) 8909, this.options.url );
      // The language and country codes are written only here; parse does not read them.
      nestedElm.put( (short) 8916, Strings.getInstance().currentLanguage().code );
      nestedElm.put( (short) 8917, Strings.getInstance().getCountry().code );
      
      return doc;
   }
   
   public final Document buildFullPacket() throws MessageException
   {
      final Document doc = ObjectFactory.getInstance().newRecord();
      final Element root = doc.createElement( (short) 8901 );
      doc.setRoot( root );
      root.put( (short) 8902, this.userName );
      
      // Written as 1 or 0; parse treats any value other than 1 as logged out.
      if (this.loggedIn) {
         root.put( (short) 8915, 1 );
      } else {
         root.put( (short) 8915, 0 );
      }
      
      Element nestedElm = doc.createElement( (short) 8905 );
      root.add( nestedElm );
      nestedElm.put( (short) 8906, this.options.mode );
      nestedElm.put( (short) 8907, this.options.interval );
      nestedElm.put( (short) 8908, this.options.host );
      nestedElm.put( (short) 8909, this.options.url );

      final Enumeration keys = this.listAccounts().elements();
      while (keys.hasMoreElements()) {
         // Each entry gets its own 8910 element directly under root, not under the options
         // element, and parse reads them from root's list.
         nestedElm = doc.createElement( (short) 8910 );
         root.add( nestedElm );
         final Account entry = (Account) keys.nextElement();
         nestedElm.put( (short) 8911, entry.service );
         nestedElm.put( (short) 8912, entry.userName );
         nestedElm.put( (short) 8913, entry.password );
         // Written as the text of the boolean; parse compares it with Boolean.TRUE.toString(), so
         // true round-trips and any other text reads as false.
         nestedElm.put( (short) 8914, String.valueOf( entry.allowed ) );
      }

      // License validity reuses element number 8915 inside the 8919 element. A null code is left
      // out, and parse allows for that by checking for the child.
      if (this.license != null) {
         nestedElm = doc.createElement( (short) 8919 );
         root.add( nestedElm );
         if (this.license.valid) {
            nestedElm.put( (short) 8915, 1 );
         } else {
            nestedElm.put( (short) 8915, 0 );
         }
         
         if (this.license.code != null) {
            nestedElm.put( (short) 8920, this.license.code );
         }
      }
      
      // Written only when there are attributes; each pair becomes an 8921 element under a single
      // 8922 parent.
      if (this.attributes.size() > 0) {
         final Element parent = doc.createElement( (short) 8922 );
         root.add( parent );
         
         final Enumeration myKeys = this.attributes.keys();
         while (myKeys.hasMoreElements()) {
            final String key = (String) myKeys.nextElement();
            final String value = (String) this.attributes.get( key );
            if (key != null && value != null) {
               nestedElm = doc.createElement( (short) 8921 );
               parent.add( nestedElm );
               nestedElm.put( (short) 8923, key );
               nestedElm.put( (short) 8924, value );
            }
         }
      }
      
      return doc;
   }
   
   /**
    * Reads fields in the order buildFullPacket writes them. A RuntimeException, such as a null
    * child from a missing element, stops parsing and returns the profile filled so far, with
    * defaults for the rest.
    */
   public static UserProfile parse( Document doc ) throws MessageException
   {
      final UserProfile account = new UserProfile();
      
      try {
         final Element root = doc.getRoot();
         ElementList children = null;
         Element child = null;
         
         account.userName = root.getChild( (short) 8902 ).getString();
         
         children = root.getList( (short) 8905 );
         child = (Element) children.get( 0 );
         
         account.options.interval = child.getChild( (short) 8907 ).getInt();
         account.options.mode = (byte) child.getChild( (short) 8906 ).getInt();
         account.options.url = child.getChild( (short) 8909 ).getString();
         account.options.host = child.getChild( (short) 8908 ).getString();
         
         children = root.getList( (short) 8910 );
         for (int i = 0; i < children.size(); i++) {
            final Account entry = new Account();
            child = (Element) children.get( i );
            entry.service = child.getChild( (short) 8911 ).getString();
            entry.userName = child.getChild( (short) 8912 ).getString();
            entry.password = child.getChild( (short) 8913 ).getString();
            final String allowed = child.getChild( (short) 8914 ).getString();
            if ((allowed != null) && allowed.equals( Boolean.TRUE.toString() )) {
               entry.allowed = true;
            } else {
               entry.allowed = false;
            }
            account.addAccount( entry );
         }
         
         // Login is applied before the license is read. A logged-out packet still clears the
         // stored status, but its license reset is then replaced by a parsed license element.
         final int isLoggedIn = root.getChild( (short) 8915 ).getInt();
         if (isLoggedIn == 1) {
            account.setLoggedIn( true );
         } else {
            account.setLoggedIn( false );
         }
         
         children = root.getList( (short) 8919 );
         if (children.size() > 0) {
            child = (Element) children.get( 0 );
            boolean isValid = false;
            String code = null;
            // Only 1 means valid; for example, 0 or 2 yields an invalid license.
            if (child.getChild( (short) 8915 ).getInt() == 1) {
               isValid = true;
            }
            
            if (child.getChild( (short) 8920 ) != null) {
               code = child.getChild( (short) 8920 ).getString();
            }
            account.license = new LicenseInfo( isValid, code );
         }
         
         children = root.getList( (short) 8922 );
         if (children.size() > 0) {
            final Element parent = (Element) children.get( 0 );
            final ElementList elements = parent.getList( (short) 8921 );
            for (int i = 0; i < elements.size(); i++) {
               child = (Element) elements.get( i );
               account.putAttribute( 
                     child.getChild( (short) 8923 ).getString(),
                     child.getChild( (short) 8924 ).getString() );
            }
         }

      } catch (RuntimeException ex) {
         // Skip corrupt entry.
      }
      return account;
   }

   /**
    * Logging out invalidates the license and saves a new TimestampedValue as the stored status;
    * logging in changes only the flag.
    */
   public final void setLoggedIn( boolean loggedIn )
   {
      this.loggedIn = loggedIn;
      if (! this.loggedIn) {
         this.license.valid = false;
      }
      
      if (! this.loggedIn) {
         saveStatus( new TimestampedValue() );
      }
   }
   
   /**
    * Returns an empty status when logged out. If cust is missing or not a number, the exception is
    * logged and the status keeps the text already read.
    */
   public final TimestampedValue loadStatus()
   {
      final TimestampedValue status = new TimestampedValue();
      if (this.loggedIn) {
         try {
            status.text = AppConfig.getInstance().getProperty( "cus" );
            status.timestamp = Long.parseLong( AppConfig.getInstance().getProperty( "cust" ) );
         } catch (Exception ex) {
            if (this.log.debugEnabled) this.log.debug( "No status stored. ", ex );
         }
      }
      return status;
   }
   
   /**
    * Static, so every profile writes the same two AppConfig entries.
    */
   public static void saveStatus( TimestampedValue status )
   {
      AppConfig.getInstance().setProperty( "cus", status.text );
      AppConfig.getInstance().setProperty( "cust", String.valueOf( status.timestamp ) );
   }
   
   /**
    * A later value for the same key replaces the earlier one.
    */
   public final void putAttribute( String key, String value )
   {
      this.attributes.put( key, value );
   }
   
   public final String getAttribute( String key )
   {
      return (String) this.attributes.get( key );
   }
}
