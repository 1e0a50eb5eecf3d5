package animator;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;

/**
  * The host's part of an applet, for the tests: parameters from a map, a folder as document base,
  * and clips that record what is done with them.
  */
public class TestHost
    implements AppletStub, AppletContext
{
  final Map<String, String> parameters = new HashMap<String, String>();
  /**
   * Each call on a clip as "sound/1.au play", in the order they came.
   */
  final List<String> clipCalls = Collections.synchronizedList(new ArrayList<String>());
  volatile String status;
  private final URL documentBase;

  TestHost(URL documentBase)
  {
    this.documentBase = documentBase;
  }

  // AppletStub methods

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return documentBase;
  }

  public URL getCodeBase()
  {
    return documentBase;
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
  }

  // AppletContext methods

  public AudioClip getAudioClip(URL url)
  {
    final String name = url.toString().substring(documentBase.toString().length());
    return new AudioClip()
    {
      public void play()
      {
        clipCalls.add(name + " play");
      }

      public void loop()
      {
        clipCalls.add(name + " loop");
      }

      public void stop()
      {
        clipCalls.add(name + " stop");
      }
    };
  }

  public Image getImage(URL url)
  {
    // Loads through the AWT Toolkit and waits, so the image is complete when handed over, as the
    // applet's real host does it. A missing file gives an image that never arrives.
    return new ImageIcon(url).getImage();
  }

  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url)
  {
  }

  public void showDocument(URL url, String target)
  {
  }

  public void showStatus(String status)
  {
    this.status = status;
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator<String> getStreamKeys()
  {
    return Collections.<String>emptyList().iterator();
  }
}
