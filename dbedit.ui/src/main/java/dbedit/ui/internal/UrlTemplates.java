package dbedit.ui.internal;

import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IStateChangeListener;
import dbedit.core.StateChangeEvent;
import dbedit.ui.DbEditPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Learns url templates per driver class from databases reported by the dataspace, and offers them
 * back by driver class name.
 */
public class UrlTemplates
{
  // The file name, where the data is stored
  private final static String FILE_TEMPLATES      = ".urlTemplates";                        //$NON-NLS-1$
  // xml node names
  private final static String ELEMENT_TEMPLATES   = "url_templates";                        //$NON-NLS-1$
  private final static String ELEMENT_DRIVER      = "driver";                               //$NON-NLS-1$
  private final static String ATTRIBUTE_PATTERN   = "classNamePattern";                     //$NON-NLS-1$
  private final static String ELEMENT_URL         = "url";                                  //$NON-NLS-1$

  /**
   * learn replaces urls with a longer array rather than growing it in place.
   */
  private static class Template
  {
    private String   classPattern;
    private String[] urls;
  }

  /**
   * Statically initalized list of templates. It is loaded from the learned templates file if present,
   * otherwise from the resource url_templates.xml, and extended by the urls learned from the user.
   */
  private static List templates = loadTemplates();
  /**
   * Declared without an initializer, so the value loadTemplates stores here during class
   * initialization is not reset afterwards.
   */
  static Class templateClass;

  static {
    // Registered at class initialization, after the templates are loaded. For TYPE_DATABASE_OPENED events the
    // element is cast to IDatabase and its url is learned.
    DbEditCore.getDataspace().addStateChangeListener(new IStateChangeListener() {
      public void stateChanged(StateChangeEvent evt)
      {
        if (evt.getType() == StateChangeEvent.TYPE_DATABASE_OPENED) {
          checkForUrl((IDatabase)evt.getElement());
        }
      }
    });
  }

  /**
   * Returns the matching urls for a certain classname.
   * 
   * @param className the full classname to match
   * @return the urls of the first matching template
   */
  public String[] getMatchingUrlsForClassName(String className)
  {
    // The first matching template wins, so list order matters. match is symmetric, so the reversed
    // argument order in checkForUrl has no effect.
    Iterator it = templates.iterator();
    while (it.hasNext()) {
      Template template = (Template) it.next();
      if (match(template.classPattern, className)) {
        return template.urls;
      }
    }
    return new String[0];
  }

  protected static void checkForUrl(IDatabase database)
  {
    String url = database.getConfiguration().getUrl();
    String driverName = database.getConfiguration().getDriverClassName();
    // A snapshot is iterated because learn may add to the list.
    Iterator it = new ArrayList(templates).iterator();
    while (it.hasNext()) {
      Template template = (Template) it.next();
      if (match(driverName, template.classPattern)) {
        learn(template, driverName, url);
        return;
      }
    }
    // if we come here, we haven't got any match
    learn(null, driverName, url);
  }
  
  /**
   * Merges a new url into the existing list of template information.
   * 
   * @param template the template, the url is to be merged with, or <code>null</code> for a new one
   * @param className this class name is used to register the url
   * @param url the url to template
   */
  public static void learn(Template template, String className, String url)
  {
    //
    // parse the url
    //
    int    slash = -1;
    int    colon = -1;
    int    port = -1;
    StringBuffer buffer = new StringBuffer();
    colon = url.lastIndexOf(':');
    if (colon != -1)
    {
      // A digit after the last colon marks a port, so the prefix ends at the colon before it.
      if ((colon + 1) < url.length() && Character.isDigit(url.charAt(colon + 1)))
      {
        // there's an port colon
        port = colon + 1;
        colon = url.lastIndexOf(':', colon - 1);
      }
      
      buffer.append(url.substring(0, colon + 1));

      slash = url.indexOf('/', colon);
      
      if (slash == -1) {
        slash = url.indexOf('\\', colon);
      }
      
      if (slash != -1) {
        if ((slash + 1) < url.length() && url.charAt(slash + 1) == '/') {
          // consume the double slash
          slash += 1;
        }
        
        // The slashes are kept only if another slash follows, which means a host part precedes the
        // database name.
        if ((url.indexOf('/', slash + 1)) != -1) {
          buffer.append(url.substring(colon + 1, slash + 1));
        } 
        
        slash = url.indexOf('/' ,slash + 1);
        if (slash != -1)
          buffer.append("host"); //$NON-NLS-1$
        else
          buffer.append("dbname"); //$NON-NLS-1$
        
        if  ( port != -1) {
          buffer.append(":port"); //$NON-NLS-1$
        }
         if (slash != -1) {
          buffer.append("/dbname"); //$NON-NLS-1$
        }
      } else {
        buffer.append("dbname"); //$NON-NLS-1$
      }
      
      if (url.indexOf('=') != -1) {
        buffer.append(extractParameters(url));
      }
      
    } else {
      // no colon, keep the url as it is
      buffer.append(url);
    }
    
    String newUrl = buffer.toString();

    // An identical url returns without saving and leaves the pattern untouched. Otherwise the
    // pattern becomes the concrete class name.
    if ( template != null) {
      for (int i=0;i<template.urls.length;i++)
        if (template.urls[i].equals(newUrl))
          return;
      // extend the array
      String[] tmp = new String[template.urls.length+1];
      System.arraycopy(template.urls,0,tmp,0,template.urls.length);
      tmp[template.urls.length] = newUrl;
      template.urls = tmp;
    } else {
      // create a new template and append it to the current template list.
      template = new Template();
      templates.add(template);
      template.urls = new String[] { newUrl };
    }
    template.classPattern = className;
    // The whole list is written for every new url.
    saveTemplates(templates);
  }

  // extract any parameters in a url.
  // the url is split at "/", " ", "," and "="; for every "=" the
  // text collected before it is appended, followed by "=value".
  private static String extractParameters(String text)
  {
    // For example, "a/b=1" gives "b=value".
    StringTokenizer st = new StringTokenizer(text, "/ ,=", true); //$NON-NLS-1$
    StringBuffer sb = new StringBuffer();
    String prev = null, tok;
    boolean swtch = false;
    while (st.hasMoreTokens())
    {
      tok = st.nextToken();

      if ("=".equals(tok)) { //$NON-NLS-1$
        sb.append(prev);
        sb.append(tok);
        sb.append("value"); //$NON-NLS-1$
      }
      // prev alternates between one token and two joined tokens, so the text put before "=" is at
      // most two tokens.
      prev = ((swtch = !swtch)) ? tok : prev + tok;
    }
    return sb.toString();
  }
  
  /**
   * Pattern matcher, returns true if the string text is a probably match of the pattern
   * to match.
   * 
   * @param text must be full name
   * @param pattern must be full pattern
   * @return <code>true</code> on match
   */
  private static boolean match(String text, String pattern)
  {
    String[] stringParts = split(text);
    String[] patternParts = split(pattern);
    if (stringParts.length == 0 || patternParts.length == 0)
      return stringParts.length == patternParts.length;

    int matchCount = 0;
    int si = 0;
    int pi = 0;
    // Parts are compared position by position, with the shorter side held at its last part. For
    // example, org.x.Driver against org.x gives 2 matches for 2 parts, which is a match.
    int n = Math.max(stringParts.length, patternParts.length);
    for (int i = 0; i < n; i++)
    {
      if (stringParts[si].equals(patternParts[pi])) {
        matchCount++;
      }

      // only advance if there is something left
      if (++si >= stringParts.length)
        si--;

      if (++pi >= patternParts.length)
        pi--;

    }
    if (matchCount >= Math.min(patternParts.length, stringParts.length))
      return true;

    return false;
  }

  /**
   * Splits a dotted name into its logical parts.
   * A <code>null</code> name gives an empty array.
   */
  private static String[] split(String text)
  {
    // For example, org.x.Driver gives {org, x, Driver}.
    List list = new ArrayList();
    if (text != null)
    {
      int pos = 0;
      int start = 0;
      int l = text.length();

      while (pos < l)
      {
        pos = text.indexOf('.', start);
        if (pos == -1)
        {
          pos = l;
        }

        String name = text.substring(start, pos == start ? l : pos);

        if (name.length() == 0)
          continue;

        list.add(name);
        start = pos + 1;

      }
    }
    return (String[]) list.toArray(new String[list.size()]);

  }

  /**
   * Loads the templates from the learned templates file if found, otherwise from the built in resource.
   */
  private static List loadTemplates()
  {
    // The learned file holds the full list as last saved, bundled templates included, so the
    // resource is read only until the first save.
    List templates = new ArrayList();

    XMLMemento memento = null;
    InputStream in = null;
    try
    {
      try
      {
        // at first try to load templates from file
        in = new FileInputStream(DbEditPlugin.getDefault().getStateLocation().append(FILE_TEMPLATES).toFile());
      }
      catch (FileNotFoundException e)
      {
        // no learn templates available
        Class c = UrlTemplates.templateClass;
        if (c == null)
        {
          try 
          {
            // The class is resolved once and kept in templateClass. The resource name is resolved
            // relative to its package.
            c = Class.forName("dbedit.ui.internal.UrlTemplates"); //$NON-NLS-1$
          }
          catch (ClassNotFoundException e1) 
          {
            throw new NoClassDefFoundError(e1.getMessage());
          }
          UrlTemplates.templateClass = c;
        }
        in = c.getResourceAsStream(ELEMENT_TEMPLATES + ".xml"); //$NON-NLS-1$
      }
      
      // this is serious error !
      if (in == null)
      {
        throw new IOException("Missing resource: " + ELEMENT_TEMPLATES + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // The stream is parsed completely here, before the finally block closes it.
      memento = XMLMemento.createReadRoot(new InputStreamReader(in));
    }
    catch (Exception e)
    {
      // Any exception while loading is logged and yields an empty list, so class initialization
      // continues.
      DbEditPlugin.logError("Unable to load url templates", e); //$NON-NLS-1$      
      return templates;
    }
    finally
    {
      if (in != null)
        try
        {
          in.close();
        }
        catch (IOException e)
        {}
    }

    IMemento[] children = memento.getChildren(ELEMENT_DRIVER);
    for (int i = 0; i < children.length; i++)
    {
      Template template = new Template();

      template.classPattern = children[i].getString(ATTRIBUTE_PATTERN);
      IMemento[] urls = children[i].getChildren(ELEMENT_URL);
      template.urls = new String[urls.length];
      for (int j = 0; j < urls.length; j++)
      {
        template.urls[j] = urls[j].getTextData();
      }
      templates.add(template);
    }
    return templates;
  }

  /**
   * Saves the learned templates.
   */
  private static void saveTemplates(List templates)
  {
    XMLMemento memento = XMLMemento.createWriteRoot(ELEMENT_TEMPLATES);
    Iterator it = templates.iterator();
    while (it.hasNext())
    {
      Template template = (Template) it.next();
      IMemento child = memento.createChild(ELEMENT_DRIVER);
      child.putString(ATTRIBUTE_PATTERN, template.classPattern);
      for (int i = 0; i < template.urls.length; i++)
      {
        child.createChild(ELEMENT_URL).putTextData(template.urls[i]);
      }
    }

    Writer out = null;
    try
    {
      // Overwrites the learned file. A write failure is logged and the in-memory list is kept.
      out = new FileWriter(DbEditPlugin.getDefault().getStateLocation().append(FILE_TEMPLATES).toFile());
      memento.save(out);
    }
    catch (IOException e)
    {
      DbEditPlugin.logError("Unable to save url templates", e); //$NON-NLS-1$
    }
    finally
    {
      if (out != null)
        try
        {
          out.close();
        }
        catch (IOException e)
        {}
    }
  }

}
