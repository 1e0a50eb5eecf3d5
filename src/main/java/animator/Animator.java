/*
 * Plays a scripted animation in an applet, with images, sound clips and music driven by a
 * properties script. init reads the applet parameters. start runs a thread that draws animated
 * loading text, then reads the script, and prepareObjects fills three tables with the media each
 * step names. paint then draws every image at 1x1 so it loads, and imageUpdate counts each image
 * that completes. Once the loading image and every frame are counted, startAnimation runs animate
 * on its own thread, which carries out the steps in order. stop interrupts that thread, silences
 * all clips and clears the flags so the next start prepares everything again.
 */
package animator;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
  * Animator for use with several media types.
  */
public class Animator extends Applet
    implements ImageObserver
{
  private static final String SUFFIX_MUSIC = ".mid";
  private static final String SUFFIX_SOUND = ".au";
  private static final String PARAM_SCRIPT_FILE = "script-file";
  private static final String PARAM_IMAGE_PREFIX = "image-prefix";
  private static final String PARAM_IMAGE_SUFFIX = "image-suffix";
  private static final String PARAM_SOUND_PREFIX = "sound-prefix";
  private static final String PARAM_MUSIC_PREFIX = "music-prefix";
  private static final String PARAM_IMAGE_LOADING = "image-loading";
  private static final String SCRIPT_NUMBER_OF_STEPS = "steps";
  private static final String SCRIPT_STEP_SLEEP = "sleep";
  private static final String SCRIPT_STEP_SHOW_IMAGE = "show-image";
  private static final String SCRIPT_STEP_LOOP_SOUND = "loop-sound";
  private static final String SCRIPT_STEP_LOOP_MUSIC = "loop-music";
  private static final String SCRIPT_STEP_PLAY_SOUND = "play-sound";
  private static final String SCRIPT_STEP_PLAY_MUSIC = "play-music";
  private static final String SCRIPT_STEP_GOTO = "goto";
  private static final String COMMAND_SEPARATOR = ":";
  /**
   * Each name is wrapped in separators, so a lookup of ":name:" matches whole names only. For
   * example ":show-image:" is found, while ":sleep:", ":goto:" and ":null:" (a step with no
   * command) are not.
   */
  private static final String FILE_COMMANDS = COMMAND_SEPARATOR +
      SCRIPT_STEP_LOOP_SOUND + COMMAND_SEPARATOR +
      SCRIPT_STEP_LOOP_MUSIC + COMMAND_SEPARATOR +
      SCRIPT_STEP_PLAY_SOUND + COMMAND_SEPARATOR +
      SCRIPT_STEP_PLAY_MUSIC + COMMAND_SEPARATOR +
      SCRIPT_STEP_SHOW_IMAGE + COMMAND_SEPARATOR;
  /**
   * The keys are file numbers as decimal strings. A file named by several steps shares one entry,
   * so each image is loaded and counted once.
   */
  private Hashtable imageTable;
  private Hashtable soundTable;
  private Hashtable musicTable;
  private Image currentImage;
  private AudioClip currentSound;
  private AudioClip currentMusic;
  private Thread animationThread;
  private Thread loadingThread;
  private Properties appletProperties;
  /**
   * Stays -1 until the script is read, so the step loops run zero times before then.
   */
  private int numberOfSteps = -1;
  private String imageLoadingString;
  private String imagePrefix;
  private String imageSuffix;
  private String soundPrefix;
  private String musicPrefix;
  private String scriptFile;
  private Image loadingImage;
  private Image loadingTextImage;
  private boolean initialized = false;
  private boolean objectsPrepared = false;
  private boolean loadingImageLoaded = false;
  private boolean animationStarted = false;
  /**
   * Number of images handed to the preload pass. A nonzero value means the pass has already run.
   */
  private int preloadIndex = 0;
  /**
   * Atomic because imageUpdate can increment it from image loading threads while paint increments
   * it on the paint thread.
   */
  private AtomicInteger preloadedCount = new AtomicInteger();

  // Applet methods

  public void init()
  {
    // readParameter throws at the first missing parameter, which skips the rest and leaves
    // initialized false.
    try
    {
      // Read animation parameter values
      imageLoadingString = readParameter(PARAM_IMAGE_LOADING);
      imagePrefix = readParameter(PARAM_IMAGE_PREFIX);
      imageSuffix = readParameter(PARAM_IMAGE_SUFFIX);
      musicPrefix = readParameter(PARAM_MUSIC_PREFIX);
      soundPrefix = readParameter(PARAM_SOUND_PREFIX);

      // Set up hash tables
      
      musicTable = new Hashtable();
      soundTable = new Hashtable();
      imageTable = new Hashtable();

      // Read applet properties
      scriptFile = readParameter(PARAM_SCRIPT_FILE);
      // Create buffered image
      loadingTextImage = createImage(600, 400);

      initialized = true;
    } catch (Exception e)
    {
      showStatus("Unable to initialize animation: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public void start()
  {
    System.out.println("Starting");
    // init() has reported the missing parameter, and there is no script or buffer to work with
    if (!initialized) return;
    try
    {
      // Start loading text thread
      loadingThread = new Thread()
      {
        public void run()
        {
          loadingText();
        }
      };
      loadingThread.start();
      
      // Load loading image
      loadingImage = getImage(getDocumentBase(), imageLoadingString);
      currentImage = loadingImage;
      
      // Read properties
      InputStream stream = new URL(getDocumentBase(), scriptFile).openStream();
      appletProperties = new Properties();
      appletProperties.load(stream);
      stream.close();
      // A missing "steps" key makes parseInt fail, which lands in the catch below.
      numberOfSteps = Integer.parseInt(appletProperties.getProperty(SCRIPT_NUMBER_OF_STEPS));
      System.out.println("Steps: " + numberOfSteps);
      
      // Preload images and sounds
      prepareObjects();
    } catch (Exception e)
    {
      // Stops the text thread so its next "Loading" frame does not overwrite the error message
      // drawn below.
      if (loadingThread != null) loadingThread.interrupt();
      writeLoadingText("Unable to start animation: " + e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * Calls paint without clearing the background first, since paint covers the whole area anyway.
   */
  public void update(Graphics graphics)
  {
    paint(graphics);
  }
  
  public void paint(Graphics graphics)
  {
    System.out.println("Painting");
    Image shownImage;
    if (!animationStarted)
    {
      // The preload pass runs on the first paint after start() has filled the table, so it sees
      // every image. If the table is empty, preloadIndex stays 0 and the empty pass simply repeats.
      if (objectsPrepared && preloadIndex == 0) preloadImages(graphics);
      if (!loadingImageLoaded)
      {
        // True means it was already complete, so imageUpdate never hears of it: report it there
        // once, which marks it loaded, counts it and repaints. Before start() has asked for it
        // there is no image yet, and drawing null would return true too.
        if (currentImage != null && graphics.drawImage(currentImage, 0, 0, 1, 1, this))
          imageUpdate(currentImage, ImageObserver.ALLBITS, 0, 0, 1, 1);
        shownImage = loadingTextImage;
      } else
      {
        shownImage = loadingImage;
      }
      // Needs one more completion than the table size because the loading image is counted too.
      // For example, 3 frames need 4 completions.
      if (objectsPrepared && preloadedCount.get() > imageTable.size()) startAnimation();
      System.out.println("Preloaded " + preloadedCount);
    } else
    {
      shownImage = currentImage;
    }
    // The chosen image is scaled to the applet's current bounds.
    graphics.drawImage(shownImage, 0, 0, getBounds().width, getBounds().height, this);
    super.paint(graphics);
  }
  
  public void stop()
  {
    if (!initialized) return;
    // An interrupt during a sleep step ends animate's loop.
    if (animationThread != null) animationThread.interrupt();
    stopAllAudioClips(soundTable);
    stopAllAudioClips(musicTable);
    // The next start() prepares the objects again, and its paint starts the animation over
    animationStarted = false;
    objectsPrepared = false;
  }
  
  public void destroy()
  {
    stop();
  }
  
  /**
   * Returning false once ALLBITS arrives ends notifications for that image, so each image is
   * counted at most once here. Returning true asks to keep hearing about partial loads.
   */
  public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height)
  {
    if ((flags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
    {
      if (image == loadingImage) loadingImageLoaded = true;
      preloadedCount.incrementAndGet();
      System.out.println("Preloaded " + preloadedCount);
      repaint();
      return false;
    } else
    {
      return true;
    }
  }
  
  // Helper methods
  
  private void stopAllAudioClips(Hashtable clipTable)
  {
    // The casts hold because the tables only ever receive String keys and AudioClip values.
    Enumeration keys = clipTable.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      AudioClip clip = (AudioClip)clipTable.get(key);
      clip.stop();
    }
  }
  
  private void startAnimation()
  {
    System.out.println("Launching animation");
    animationThread = new Thread()
        {
          public void run()
          {
            try
            {
              animate();
            } catch (Exception e)
            {
              String text = "Animation failed: " + e.getMessage();
              showStatus(text);
              System.out.println(text);
              e.printStackTrace();
            }
          }
        };
    animationThread.start();
    // Set after the thread starts. From then on paint draws currentImage instead of the loading
    // screens.
    animationStarted = true;
    System.out.println("Animation started");
  }
  
  private void preloadImages(Graphics graphics)
  {
    Enumeration keys = imageTable.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      Image image = (Image)imageTable.get(key);
      System.out.println("Preloading " + preloadIndex);
      // drawImage starts the load and returns true if the image is already complete. In that case
      // imageUpdate will not report it, so it is counted here instead.
      if (graphics.drawImage(image, 0, 0, 1, 1, this)) preloadedCount.incrementAndGet();
      System.out.println("Scheduled preload of " + preloadIndex);
      preloadIndex++;
    }
  }
  
  public void loadingText()
  {
    // Shows "Loading" with zero to three dots, one frame per second, until the loading image
    // arrives, the animation starts or the thread is interrupted.
    String[] dots = new String[] { "", ".", "..", "..." };
    int dot = 0;
    while (true)
    {
      if (loadingImageLoaded || animationStarted) break;
      writeLoadingText("Loading" + dots[dot]);
      dot++;
      if (dot >= dots.length) dot = 0;
      try
      {
        Thread.sleep(1000L);
      } catch (InterruptedException e)
      {
        showStatus("Interrupted: " + e.getMessage());
        break;
      }
    }
    System.out.println("Loading text Thread terminating");
  }
  
  private void writeLoadingText(String text)
  {
    // Draws into the offscreen buffer that paint shows while the loading image is still missing.
    // Only the current bounds are cleared, not the whole 600x400 buffer.
    Graphics graphics = loadingTextImage.getGraphics();
    graphics.setColor(Color.black);
    graphics.fillRect(0, 0, getBounds().width, getBounds().height);
    graphics.setColor(Color.green);
    graphics.drawString(text, 20, 20);
    graphics.dispose();
    repaint();
  }
  
  private int fileFromCommand(StringTokenizer commandTokens)
      throws Exception
  {
    // Fails with NoSuchElementException if the token is missing, or NumberFormatException if it is
    // not numeric.
    return Integer.parseInt(commandTokens.nextToken());
  }
  
  // Returns null when the step has no command
  private String commandName(StringTokenizer commandTokens)
      throws NoSuchElementException
  {
    if (!commandTokens.hasMoreTokens()) return null;
    return commandTokens.nextToken();
  }
  
  private StringTokenizer readCommand(int stepIndex)
  {
    // A step entry looks like "3=show-image:7", split on colons into a command and an argument.
    String stepString = appletProperties.getProperty(stepIndex + "");
    if (stepString == null)
    {
      System.out.println("Step " + stepIndex + ": command null");
      // An empty tokenizer makes commandName return null, which both step loops treat as a step
      // with no command.
      return new StringTokenizer("", COMMAND_SEPARATOR);
    }
    return new StringTokenizer(stepString, COMMAND_SEPARATOR);
  }
  
  private void prepareObjects()
      throws Exception
  {
    // Scans steps 1 to numberOfSteps once each. goto is not followed here, so a step is prepared
    // only if it is listed.
    for (int stepIndex = 1; stepIndex <= numberOfSteps; stepIndex++)
    {
      StringTokenizer commandTokens = readCommand(stepIndex);
      String commandName = commandName(commandTokens);
      // Preload images and sounds
      if (FILE_COMMANDS.indexOf(COMMAND_SEPARATOR + commandName + COMMAND_SEPARATOR)
          >= 0)
      {
        // For example, "play-sound:4" with sound prefix "snd" resolves "snd4.au" against the
        // document base.
        int fileNumber = fileFromCommand(commandTokens);
        if (commandName.equals(SCRIPT_STEP_LOOP_MUSIC) ||
            commandName.equals(SCRIPT_STEP_PLAY_MUSIC))
        {
          AudioClip clip = getAudioClip(new URL(getDocumentBase(),
              musicPrefix + fileNumber + SUFFIX_MUSIC));
          clip.play();
          clip.stop();
          musicTable.put(fileNumber + "", clip);
        } else if (commandName.equals(SCRIPT_STEP_LOOP_SOUND) ||
            commandName.equals(SCRIPT_STEP_PLAY_SOUND))
        {
          AudioClip clip = getAudioClip(new URL(getDocumentBase(),
              soundPrefix + fileNumber + SUFFIX_SOUND));
          clip.play();
          clip.stop();
          soundTable.put(fileNumber + "", clip);
        } else if (commandName.equals(SCRIPT_STEP_SHOW_IMAGE))
        {
          // getImage returns at once; the actual load is triggered by drawImage in preloadImages.
          Image image = getImage(new URL(getDocumentBase(),
              imagePrefix + fileNumber + imageSuffix));
          imageTable.put(fileNumber + "", image);
        }
      }
    }
    objectsPrepared = true;
    // Paints again, so the preload pass runs and the start is checked even when every image has
    // already arrived.
    repaint();
  }
  
  private String readParameter(String parameterName)
      throws Exception
  {
    // A null from getParameter becomes an exception naming the parameter, which init puts in the
    // status line.
    String parameter = getParameter(parameterName);
    if (parameter == null)
      throw new Exception("Missing parameter '" + parameterName + "'");
    return parameter;
  }
  
  public void animate()
      throws Exception
  {
    System.out.println("Starting animation");
    // Runs the steps on the animation thread. goto rewrites stepIndex, so the loop can repeat
    // until interrupted.
    for (int stepIndex = 1; stepIndex <= numberOfSteps; stepIndex++)
    {
      System.out.println("Animating step " + stepIndex);
      StringTokenizer commandTokens = readCommand(stepIndex);
      // Get command
      String commandName = commandName(commandTokens);
      if (commandName == null)
      {
        System.out.println("Step " + stepIndex + ": no command");
        continue;
      }
      // Interpret command
      if (commandName.equals(SCRIPT_STEP_SLEEP))
      {
        // The sleep argument is in milliseconds, for example "sleep:500".
        long sleepMillis = Long.parseLong(commandTokens.nextToken());
        System.out.println("Step " + stepIndex + ": sleeping " + sleepMillis);
        try
        {
          Thread.sleep(sleepMillis);
        } catch (InterruptedException e)
        {
          showStatus("Interrupted: " + e.getMessage());
          e.printStackTrace();
          break;
        }
      } else if (commandName.equals(SCRIPT_STEP_LOOP_MUSIC))
      {
        int fileNumber = fileFromCommand(commandTokens);
        AudioClip clip = (AudioClip)musicTable.get(fileNumber + "");
        // Only one music clip sounds at a time, so the previous one is stopped first. The sound
        // branches do the same with currentSound.
        if (currentMusic != null) currentMusic.stop();
        System.out.println("Step " + stepIndex + ": looping music " + fileNumber);
        clip.loop();
        currentMusic = clip;
      } else if (commandName.equals(SCRIPT_STEP_LOOP_SOUND))
      {
        int fileNumber = fileFromCommand(commandTokens);
        AudioClip clip = (AudioClip)soundTable.get(fileNumber + "");
        if (currentSound != null) currentSound.stop();
        System.out.println("Step " + stepIndex + ": looping sound " + fileNumber);
        clip.loop();
        currentSound = clip;
      } else if (commandName.equals(SCRIPT_STEP_PLAY_MUSIC))
      {
        int fileNumber = fileFromCommand(commandTokens);
        AudioClip clip = (AudioClip)musicTable.get(fileNumber + "");
        if (currentMusic != null) currentMusic.stop();
        System.out.println("Step " + stepIndex + ": playing music " + fileNumber);
        clip.play();
        currentMusic = clip;
      } else if (commandName.equals(SCRIPT_STEP_PLAY_SOUND))
      {
        int fileNumber = fileFromCommand(commandTokens);
        AudioClip clip = (AudioClip)soundTable.get(fileNumber + "");
        if (currentSound != null) currentSound.stop();
        System.out.println("Step " + stepIndex + ": playing sound " + fileNumber);
        clip.play();
        currentSound = clip;
      } else if (commandName.equals(SCRIPT_STEP_SHOW_IMAGE))
      {
        int fileNumber = fileFromCommand(commandTokens);
        System.out.println("Step " + stepIndex + ": showing frame " + fileNumber);
        // paint shows currentImage once the animation has started, so repaint displays the new
        // frame.
        currentImage = (Image)imageTable.get(fileNumber + "");
        repaint();
      } else if (commandName.equals(SCRIPT_STEP_GOTO))
      {
        int destinationStep = fileFromCommand(commandTokens);
        System.out.println("Step " + stepIndex + ": going to step " +
            destinationStep);
        // Subtracting one makes up for the loop's increment. For example, "goto:1" sets the index
        // to 0, and step 1 runs next.
        stepIndex = destinationStep - 1;
      } else
      {
        System.out.println("Step " + stepIndex + ": unknown command: " +
            commandName);
      }
      System.out.println("Finished animating step " + stepIndex);
    }
    // After the last step, the last frame stays on screen and any looping clip keeps playing.
    System.out.println("Finished animating");
  }
  
}
