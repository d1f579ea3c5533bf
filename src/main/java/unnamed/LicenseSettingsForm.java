/*
 * A singleton settings form for entering a license code, storing it in the shared account and
 * checking it with the server. buildForm fills the form from the stored account. commandAction
 * validates the field and stores a changed code; on Save it also opens a progress dialog and sends
 * a type-55 request. onNewData reads a reply whose root is type 116, then records the result in
 * licenseResponse and in the account. onSoftKey, driven by the progress dialog, either cancels or,
 * after a success, marks the account logged in and leaves. A Back press with an unsaved change
 * first raises a yes/no alert, and that alert's commands also arrive in commandAction.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LicenseSettingsForm extends BaseScreen implements ImageProvider, ProgressListener, Listener
{
   private TextField codeField;
   
   private Command saveCommand;

   /**
    * These two commands belong to the unsaved-changes alert, not to the form, and a new pair is
    * created each time that alert is built.
    */
   private Command yesCommand;
   
   private Command noCommand;
   
   
   private static LicenseSettingsForm instance;
   
   private Notice notice;
   
   /**
    * Created on the first Save and reused afterwards; onSoftKey identifies its replies by
    * reference.
    */
   private ProgressScreen waitDialog;
   
   /**
    * Holds the result of the last server check. show and a cancel both clear it, so onSoftKey sees
    * no success until a new reply arrives.
    */
   private LicenseResponse licenseResponse;
   
   
   public LicenseSettingsForm()
   {
      super( "" );
      
      this.setCommandListener( this );
      this.uiFactory.register( this );
      Connection.getInstance().addListener( this );
      ScreenManager.getInstance().register( this );
      
      this.buildForm();
   }
   
   /**
    * Lazily creates the single form; synchronized so that two threads cannot both create one.
    */
   public static synchronized LicenseSettingsForm getInstance()
   {
      if (instance == null) {
         instance = new LicenseSettingsForm();
      }
      return instance;
   }
   
   public final void buildForm()
   {
      this.setTitle( this.buildTitle() );
      
      try {
         // Commands from an earlier build are removed first so a rebuild does not duplicate them;
         // a NullPointerException on the first build is ignored.
         this.removeCommand( this.saveCommand );
         this.removeCommand( this.backCommand );
      } catch (NullPointerException ex) {}

      this.saveCommand = this.uiFactory.getCommand( 4503 );
      this.addCommand( this.saveCommand );
      
      this.backCommand = this.uiFactory.getCommand( 2 );
      this.addCommand( this.backCommand );

      
      // Drops earlier items, so each build starts from an empty form filled with the stored code.
      this.deleteAll();
      
      final UserProfile account = Accounts.getInstance().account;

      // Add editable form elements.
      this.codeField = new TextField(
            this.uiFactory.get( "Lic.code" ),
            account.license.code, 255, TextField.EMAILADDR );
      this.append( this.codeField );
      this.append( Strings.createPlainItem( this.uiFactory.get( "Lic.info" ), false ) );
   }
   
   public final void commandAction( Command c, Displayable disp ) 
   {
      ScreenManager.getInstance().closeOverlay();

      final Hashtable errors = new Hashtable();
      final UserProfile account = Accounts.getInstance().account;
      // updated starts with the stored code. changed becomes true only when the trimmed text is
      // non-empty and differs from it: with "ABC" stored, the input " ABC " trims to "ABC" and
      // gives no change.
      final UserProfile updated = new UserProfile();
      boolean changed = false;
      
      updated.license.code = account.license.code;
      
      // Validate form fields.
      final String rawCode = this.codeField.getString();
      final String code = rawCode.trim();
      if (code == null || code.length() == 0) {
         errors.put( this.codeField.getLabel(), this.uiFactory.get( "Lic.missing" ) );
      } else if (code != null && code.length() > 0 && ! code.equals( account.license.code )) {
         updated.license.code = code;
         changed = true;
      }
      
      // Save and the alert's Yes share validation and storage; an empty field blocks both and
      // shows the error map on an InfoScreen.
      if ((c == this.saveCommand) || (c == this.yesCommand)) {            

         if (errors.size() > 0) {
            final InfoScreen alert = new InfoScreen();
            alert.show( this, errors );
            return;
         }

         // Only a changed code is written into the shared account and stored.
         if (changed) {
            account.license.code = updated.license.code;
            Accounts.getInstance().store( this, account );
         }
         
         // Only Save contacts the server; Yes stores the code and returns without a check.
         if (c == this.saveCommand) {
            if (this.waitDialog == null) {
               this.waitDialog = new ProgressScreen( this );
            }
            this.waitDialog.setMessage( this.uiFactory.get( "Lic.chk_license" ) );
            this.waitDialog.setBackLabel( this.uiFactory.get( "go_back" ) );
            
            this.waitDialog.prepare();
            this.waitDialog.show( this, null );
            
            // Send licence key to server.
            final Document doc = ObjectFactory.getInstance().newRecord();
            final Element root = doc.createElement( (short) 115 );
            doc.setRoot( root );
            // The request carries the code under 112 and, under 111, the user name of the account
            // stored for service "gip".
            root.put( (short) 112, account.license.code );
            root.put( (short) 111, account.getAccount( "gip" ).userName );
            
            final OutgoingMessage outgoing = new OutgoingMessage();
            outgoing.type = 55;
            outgoing.body = doc;
            // Returns right after sending while the wait dialog stays up; the reply is processed
            // later in onNewData.
            Connection.getInstance().send( outgoing, this );
            
            return;
         }
         else if (this.parentHandler != null) {
            this.parentHandler.goBack( null );
            return;
         }
         
         // With no parent handler, show(this, null) is the fallback exit, as after a successful
         // check.
         ScreenManager.getInstance().show( this, null );
      } else if (c == this.backCommand) {
         // Back with an unsaved change asks whether to save; Yes and No both come back to this
         // method.
         if (changed) {
            final Alert alert = new Alert( this.uiFactory.get( "Lic.title" ),
                  this.uiFactory.get( "save_q" ),
                  null, AlertType.INFO);
               alert.setCommandListener( this );
               
               this.yesCommand = new Command( this.uiFactory.get( "yes" ), Command.OK, 1 );
               alert.addCommand( this.yesCommand );
               this.noCommand = new Command( this.uiFactory.get( "no" ), Command.BACK, 16 );
               alert.addCommand( this.noCommand );
               
               ScreenManager.getInstance().showAlert( this, alert, this, true );
               return;
            }
         else if (this.parentHandler != null) {
            this.parentHandler.goBack( null );
            return;
         }
         
         ScreenManager.getInstance().show( this, null );
      } else if (c == this.noCommand) { 
         if (this.parentHandler != null) {
            this.parentHandler.goBack( null );
            return;
         }
      } else if (this.currentNotice != null && c == this.currentNotice.action) {
         // Execute notification action.
         this.currentNotice.action.listener.handle( this, this.currentNotice );
         this.clearNotice();
      }
   }
  
   /**
    * Resets the field to the stored code, which discards unsaved edits, and forgets any earlier
    * check result.
    */
   public final void show( ScreenHandler parentHandler, Object arg )
   {
      this.parentHandler = parentHandler;
      
      this.licenseResponse = null;
      final UserProfile account = Accounts.getInstance().account;
      
      this.codeField.setString( account.license.code );
      ScreenManager.getInstance().show( this, this, true );
   }
   
   /**
    * A screen returning to this form simply shows it again.
    */
   public final void goBack( Object arg )
   {
      ScreenManager.getInstance().show( this, this, true );
   }
   
   public final boolean accept( boolean leftButton )
   {
      return leftButton;
   }
   
   public final String buildTitle()
   {
      return this.uiFactory.get( "Lic.title" );
   }

   public final Image getImage()
   {
      return null;
   }
   
   public final int getPriority()
   {
      return 20;
   }

   public final void cancelLogin() 
   {
   }

   /**
    * Replies 42 or -3 drop the result, then stop and finish the dialog. Replies 35 or -4 leave the
    * form only when the dialog currently offers soft key 35 and the last reply had status 1;
    * otherwise nothing happens.
    */
   public final void onSoftKey( int reply, ScreenHandler source )
   {
      if (source == this.waitDialog) {
         if (reply == 42 || reply == -3) {
            this.licenseResponse = null;
            this.waitDialog.stop();
            this.waitDialog.finish();
         } else if ((reply == 35) || (reply == -4)) {
            if (this.waitDialog.softKeys.indexOf( 35 ) != -1 &&
                  (this.licenseResponse != null && this.licenseResponse.status == 1)) {
               final UserProfile account = Accounts.getInstance().account;

               // Success!
               account.setLoggedIn( true );
               Accounts.getInstance().store( this, account );
               
               // Exit form.
               ScreenManager.getInstance().show( this, null );
            }
         }
      }
   }
   
   public final void onAck( OutgoingMessage msg ) 
   {
   }
   
   public final void onDisconnected() 
   {
   }
   
   public final void onReceiveFailed()
   {
   }
   
   public final byte getMessageType()
   {
      return 55;
   }
   
   /**
    * The response is built with code 5602, the value case 1 checks before it marks the license
    * valid. Statuses 14 and 16 show the incorrect message and 15 the used message, and each of
    * these marks the license invalid. For example, status 15 sets "Lic.used" and valid = false.
    * Any other status leaves the message and the validity as they were, but the account is still
    * stored.
    */
   public final void onNewData( DataEvent e )
   {
      final Element elm = e.document.getRoot();
      if (elm.getType() == 116) {
         try {
            this.licenseResponse = new LicenseResponse(
                  (short) 5602,
                  elm.getChild( (short) 114 ).getInt(),
                  null );
            this.waitDialog.finish();
            this.waitDialog.setProgress( 100 );
            
            final UserProfile account = Accounts.getInstance().account;
            
            switch (this.licenseResponse.status) {
            case 1 :
               if (this.licenseResponse.code == 5602) {
                  account.license.valid = true;
               }
               this.waitDialog.setMessage( this.uiFactory.get( "Lic.success" ) );
               break;
            case 14 :
            case 16 :
               this.waitDialog.setMessage( this.uiFactory.get( "Lic.incorrect" ) );
               account.license.valid = false;
               break;
            case 15 :
               this.waitDialog.setMessage( this.uiFactory.get( "Lic.used" ) );
               account.license.valid = false;
               break;
            default :
               break;
            }

            Accounts.getInstance().store( this, account );
            
         } catch (MessageException ex) {
            // If reading the status fails, this is only logged and the account is not stored.
            this.logger.error( "LicenseKeySettings: Got unexpected exception.", ex );
         }
      }
   }
   
   public final void onConnected()
   {
   }
   
   public final void onStatusCode( int code )
   {
   }
   
   public final void onSendFailed( OutgoingMessage msg )
   {
   }
}
