/*
 * A singleton catalog of animations, loaded once from the properties resource named by the
 * animation_conf setting. Each animation has frames with image path, delay and sound, and may have
 * a default sound. Each key is split into a parameter name, an animation id and, for frame
 * entries, a frame id. getAnimation creates a missing animation with a localized label.
 * Registering with Strings lets refresh reload each label from "Ani.<id>".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SoundLibrary implements Refreshable
{
   private final Logger log =
         Logger.getLogger( this.getClass().getName() );

   /**
    * Keyed by Integer animation id and filled only while loading.
    */
   private final Hashtable animations = new Hashtable();
   
   private static SoundLibrary instance;
   
   private final AppConfig prefs = AppConfig.getInstance();
   
   
   private SoundLibrary()
   {
      // Load animation data from configuration file.
      this.loadAnimations();
      
      Strings.getInstance().register( this );
   }
   
   public static synchronized SoundLibrary getInstance()
   {
      if (instance == null) {
         instance = new SoundLibrary();
      }
      return instance;
   }
   
   private void loadAnimations()
   {
      final PropertyTable config = new PropertyTable();

      // Any failure, such as a missing resource, a bad number or a key with too few parts, is
      // logged and ends loading; animations stored up to that point are kept.
      try {
         config.load( this.getClass().
            getResourceAsStream( this.prefs.getProperty( "animation_conf" ) ) );
         
         Animation animation = null;
         AnimationFrame frame = null;

         final Enumeration myKeys = config.keys();
         while (myKeys.hasMoreElements()) {
            final String key = (String) myKeys.nextElement();
            final String value = config.get( key );
            
            // Parse animation id, frame id and parameter.
            final String[] params =
               this.prefs.splitValue( key, "." );
            
            // Initialize Animation object.
            animation = this.getAnimation( Integer.valueOf( params[1] ) );
            
            if (params[0].startsWith( "img" )) {
               // Initialize AnimationFrame object.
               frame = animation.getFrame( Integer.valueOf( params[2] ) );
               frame.imagePath = value;
               animation.addFrame( frame );
            } else if (params[0].startsWith( "delay" )) {
               // Initialize AnimationFrame object.
               frame = animation.getFrame( Integer.valueOf( params[2] ) );
               frame.delay = Integer.parseInt( value );
               animation.addFrame( frame );
            } else if (params[0].startsWith( "sound" )) {
               // Sound paths get the animation_path prefix; a two-part key such as "sound.3" sets
               // the default sound of animation 3.
               final String path = AppConfig.getInstance().getProperty( "animation_path" );
               
               // In case an animation sound is specified.
               if (params.length > 2) {
                  // Initialize AnimationFrame object.
                  frame = animation.getFrame( Integer.valueOf( params[2] ) );
                  frame.sound = path + value;
                  animation.addFrame( frame );
               } else {
                  // In case a default sound is specified.
                  animation.defaultSound = path + value;
               }
            }
   
            // Add animation.
            this.animations.put( animation.id, animation );
         }
      } catch (Exception ex) {
         if (this.log.errorEnabled) this.log.error( "loadSounds: Couldn't load sound config file.", ex );
      }
   }
   
   /**
    * Returns the stored animation, or a new one with its id and label set that the caller must put
    * into animations itself.
    */
   private Animation getAnimation( Integer id )
   {
      Animation animation = (Animation) this.animations.get( id );
      if (animation == null) {
         animation = new Animation();
         animation.id = id;
         animation.label = Strings.getInstance().get( "Ani." + animation.id );
      }
      return animation;
   }
   
   /**
    * Returns a new Vector of the animations in Hashtable enumeration order, unsorted.
    */
   public final Vector getAnimations()
   {
      final Vector list = new Vector();
      final Enumeration keys = this.animations.elements();
      while (keys.hasMoreElements()) {
         final Object ent = keys.nextElement();
         list.addElement( ent ); 
      }
      return list;
   }
   
   /**
    * Putting under an existing key only replaces its value, so the key set being enumerated does
    * not change.
    */
   public final void refresh()
   {
      final Enumeration keys = this.animations.keys();
      while (keys.hasMoreElements()) {
         final Integer key = (Integer) keys.nextElement();
         final Animation ent = (Animation) this.animations.get( key );
         ent.label = Strings.getInstance().get( "Ani." + ent.id );
         this.animations.put( ent.id, ent );
      }
   }
}
