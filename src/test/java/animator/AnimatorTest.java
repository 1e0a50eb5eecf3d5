/*
 * Runs the Animator applet inside a real AWT Frame, with TestHost standing in for the browser, and
 * drives it through script files and solid-colour images written into a temporary folder. Each
 * test writes a script, then calls init and start as a host would. It then polls until a condition
 * holds: either the colour at the centre of an off-screen paint, or the clip calls and status text
 * that TestHost records. Any condition not met within five seconds fails the test.
 */
package animator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
  * Runs the applet in a Frame, as a host does, on images and a script written to a folder.
  */
public class AnimatorTest
{
  /**
   * Colours are 24-bit RGB with no alpha, so they compare directly with the masked pixels from
   * shownColour.
   */
  private static final int LOADING = 0x808080;
  private static final int RED = 0xff0000;
  private static final int BLUE = 0x0000ff;
  private static final int BLACK = 0x000000;
  private static final int GREEN = 0x00ff00;
  /**
   * Each test gets a fresh folder that acts as the document base, so files written by one test
   * never reach another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private TestHost host;
  private Animator animator;
  private Frame frame;

  @Before
  public void setUp()
      throws Exception
  {
    // The parameter paths set below resolve against this folder URL.
    host = new TestHost(folder.getRoot().toURI().toURL());
    host.parameters.put("script-file", "script.properties");
    host.parameters.put("image-loading", "loading.png");
    host.parameters.put("image-prefix", "images/");
    host.parameters.put("image-suffix", ".png");
    host.parameters.put("sound-prefix", "sound/");
    host.parameters.put("music-prefix", "music/");
    // images/3.png is never written, and loadingImageShowsUntilEveryFrameArrives depends on that.
    writeImage("loading.png", LOADING);
    writeImage("images/1.png", RED);
    writeImage("images/2.png", BLUE);
  }

  @After
  public void tearDown()
  {
    // Either field may still be null when a test fails before show runs, hence the checks.
    if (animator != null) animator.destroy();
    if (frame != null) frame.dispose();
  }

  @Test
  public void animationShowsFramesInScriptOrderAndLoops()
      throws Exception
  {
    // Red, 300 ms, blue, 300 ms, then goto:1 returns to red, so seeing red after blue proves the
    // loop.
    start("steps=5", "1=show-image:1", "2=sleep:300", "3=show-image:2", "4=sleep:300", "5=goto:1");
    awaitColour(RED);
    awaitColour(BLUE);
    awaitColour(RED);
    awaitColour(BLUE);
  }

  @Test
  public void soundAndMusicPlayTheirOwnClips()
      throws Exception
  {
    start("steps=5", "1=play-sound:1", "2=loop-music:1", "3=loop-sound:2", "4=play-music:2",
        "5=sleep:60000");
    List<String> expected = Arrays.asList(
        // Preparation starts and stops each clip once
        "sound/1.au play", "sound/1.au stop", "music/1.mid play", "music/1.mid stop",
        "sound/2.au play", "sound/2.au stop", "music/2.mid play", "music/2.mid stop",
        // A new clip of one kind stops the last one of that kind only
        "sound/1.au play", "music/1.mid loop", "sound/1.au stop", "sound/2.au loop",
        "music/1.mid stop", "music/2.mid play");
    // Waits for all fourteen calls, then compares the whole list, so any extra or reordered call
    // fails; the long sleep in step 5 keeps further calls from arriving.
    awaitClipCalls(expected.size());
    assertEquals(expected, host.clipCalls);
  }

  @Test
  public void loadingTextShowsWhileLoadingImageIsMissing()
      throws Exception
  {
    // Without this file TestHost hands back an image that never arrives.
    new File(folder.getRoot(), "loading.png").delete();
    start("steps=1", "1=show-image:1");
    awaitColour(BLACK);
    await("green text on the loading screen", () -> hasGreenText(paintApplet()));
  }

  @Test
  public void loadingImageShowsUntilEveryFrameArrives()
      throws Exception
  {
    // Step 2 names image 3, which does not exist, so not every frame can arrive.
    start("steps=2", "1=show-image:1", "2=show-image:3");
    awaitColour(LOADING);
    // Give the paints that go on, the test's own among them, time to start the animation wrongly
    Thread.sleep(1500);
    assertEquals(LOADING, shownColour());
  }

  @Test
  public void stopEndsAnimationAndStopsEveryClipUntilStartedAgain()
      throws Exception
  {
    start("steps=3", "1=loop-music:1", "2=play-sound:1", "3=sleep:60000");
    // Six calls: the four preparation calls for the two clips, then the loop and the play from
    // steps 1 and 2.
    awaitClipCalls(6);
    animator.stop();
    await("animation interrupted", () -> "Interrupted: sleep interrupted".equals(host.status));
    // Calls from index 6 onward are the ones made by stop.
    assertEquals(Arrays.asList("sound/1.au stop", "music/1.mid stop"),
        host.clipCalls.subList(6, host.clipCalls.size()));
    // A host that shows the page again calls start() again, and the animation starts over
    animator.start();
    // The first loop call lies among the first six, so an index above 7 can only come after the
    // two stop calls.
    await("music looping again", () -> host.clipCalls.lastIndexOf("music/1.mid loop") > 7);
  }

  @Test
  public void missingParameterIsReported()
      throws Exception
  {
    host.parameters.remove("image-suffix");
    // Only init runs here, which is enough for the missing parameter to be reported in the status.
    show();
    animator.init();
    assertEquals("Unable to initialize animation: Missing parameter 'image-suffix'", host.status);
  }

  @Test
  public void scriptWithoutStepsNeverStarts()
      throws Exception
  {
    start("1=play-sound:1", "2=show-image:1");
    awaitColour(LOADING);
    // The list is empty, so not even the preparation calls were made.
    assertEquals(Arrays.asList(), host.clipCalls);
  }

  @Test
  public void unknownCommandAndAbsentStepAreSkipped()
      throws Exception
  {
    // Step 1 has an unknown command and step 2 is absent, yet step 3 still shows red.
    start("steps=3", "1=show:2", "3=show-image:1");
    awaitColour(RED);
  }

  // Helper methods

  private void writeImage(String name, int colour)
      throws Exception
  {
    BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
    Graphics graphics = image.getGraphics();
    graphics.setColor(new Color(colour));
    graphics.fillRect(0, 0, 60, 40);
    File file = new File(folder.getRoot(), name);
    // Creates the images/ subfolder before writing into it.
    file.getParentFile().mkdirs();
    ImageIO.write(image, "png", file);
  }

  private void show()
  {
    animator = new Animator();
    frame = new Frame();
    frame.add(animator);
    frame.setSize(600, 400);
    frame.setVisible(true);
    animator.setStub(host);
  }

  private void start(String... script)
      throws Exception
  {
    // Each argument becomes one line of the script file.
    Files.write(new File(folder.getRoot(), "script.properties").toPath(), Arrays.asList(script),
        StandardCharsets.ISO_8859_1);
    show();
    animator.init();
    animator.start();
  }

  private BufferedImage paintApplet()
      throws Exception
  {
    final BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    // Paints on the event dispatch thread and blocks until it is done, so the image is complete
    // when returned.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Graphics graphics = image.getGraphics();
        animator.paint(graphics);
        graphics.dispose();
      }
    });
    return image;
  }

  private int shownColour()
      throws Exception
  {
    // The mask drops the alpha byte, and the centre point is read from the applet's current size.
    return paintApplet().getRGB(animator.getWidth() / 2, animator.getHeight() / 2) & 0xffffff;
  }

  private boolean hasGreenText(BufferedImage shown)
  {
    // The text is drawn at 20, 20
    for (int x = 20; x < 80; x++)
    {
      for (int y = 5; y < 25; y++)
      {
        // Any pixel with a nonzero green channel counts, across x 20 to 79 and y 5 to 24.
        if ((shown.getRGB(x, y) & GREEN) != 0) return true;
      }
    }
    return false;
  }

  private void await(String what, Callable<Boolean> condition)
      throws Exception
  {
    // Polls every 20 ms, and the assertion fails with the description once five seconds have
    // passed.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.call())
    {
      assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private void awaitColour(int colour)
      throws Exception
  {
    await("colour " + Integer.toHexString(colour), () -> shownColour() == colour);
  }

  private void awaitClipCalls(int count)
      throws Exception
  {
    await(count + " clip calls", () -> host.clipCalls.size() >= count);
  }
}
