/*
 * Shows a yes/no alert about a contact who added the user, then acts on the choice and leaves the
 * alert. The constructor builds the message from two localized parts placed around the address. It
 * also stores the address and service name, which commandAction reads later. show places the alert
 * over the screen that is current at the time of the call.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Asks whether to add a contact who added the user. Yes adds through the service stored under
 * serviceName; any other command allows the contact on the "msn" service without notifying it.
 */
public final class AddedMeAlert extends Alert implements CommandListener
{
   private final Strings strings = Strings.getInstance();
   
   private Command acceptCommand;

   private Command declineCommand;
   
   private String serviceName;

   private String contactAddress;
   
   
   public AddedMeAlert( String contactAddress, String serviceName )
   {
      super( Strings.getInstance().get( "AddedMe.title" ),
            Strings.getInstance().get( "AddedMe.add_q_1" ) +
            " " + contactAddress + " " +
            Strings.getInstance().get( "AddedMe.add_q_2" ),
            null,
            AlertType.INFO );
      
      this.serviceName = serviceName;
      this.contactAddress = contactAddress;

      this.createCommands();
   }
   
   private void createCommands()
   {
      try {
         // Removing earlier commands first stops a second call from adding duplicates; any
         // NullPointerException from these removals is ignored.
         this.removeCommand( this.declineCommand );
         this.removeCommand( this.acceptCommand );
      } catch (NullPointerException ex) {}

      this.setCommandListener( this );
      // Lower priority values rank higher, so Yes at 1 comes before No at 16.
      this.acceptCommand = new Command( this.strings.get( "yes" ), Command.OK, 1 );
      this.addCommand( this.acceptCommand );
      this.declineCommand = new Command( this.strings.get( "no" ), Command.BACK, 16 );
      this.addCommand( this.declineCommand );
   }
   
   public final void commandAction( Command c, Displayable disp )
   {
      // Commands are compared by reference. ContactException is swallowed on both branches, so the
      // alert closes whatever the outcome.
      if (c == this.acceptCommand) {
         try {
            ((MsnService) ServiceRegistry.getInstance().get( this.serviceName ))
               .addContact( this.contactAddress );
         } catch (ContactException ex) {
         }
      }
      else {
         try {
            ((MsnService) ServiceRegistry.getInstance().get( "msn" ))
                  .setContactAllowed( this.contactAddress, true );
            ((MsnService) ServiceRegistry.getInstance().get( "msn" ))
                  .addContactNotify( this.contactAddress, false );
         } catch (ContactException ex) {
         }
      }

      // If current is null or goBack throws, the exception is caught and show(null, null) is the
      // fallback.
      try {
         ScreenManager.getInstance().current.goBack( null );
         return;
      } catch (Exception ex) {
      }
      
      ScreenManager.getInstance().show( null, null );
   }

   public final void show()
   {
      ScreenManager.getInstance().show(
            ScreenManager.getInstance().current, this, true );
   }
}
