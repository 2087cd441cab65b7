/*
 * Keeps the SQL editor templates: one shared registry instance loads the default templates from
 * the bundled defaultTemplates.xml resource and the user's list from a .templates file in the
 * plugin state location. When that file is missing or unreadable, it falls back to clones of the
 * defaults. Every other instance is a single template whose stored text has its {name=value,...}
 * blocks stripped by parse, which records where each block sat and the typed variables it
 * declared. Callers add or remove templates on the registry and call save, which writes the list
 * as XML, or deletes the file when the list matches the defaults.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

public class Template implements Comparable, Cloneable {
  
  /**
   * Holds one variable from a block; its value is already converted to the type listed for that
   * name in CONFIGURED_VARIABLES, and none of the three fields may be null.
   */
  public class ContextVariable {
    private String  name;
    private Object  value;
    private Class   type;
    public ContextVariable(String name, Object value, Class type) {
      Assert.isNotNull(name);
      Assert.isNotNull(value);
      Assert.isNotNull(type);
      this.name  = name;
      this.value = value;
      this.type  = type;
    }
    public String getName()  { return name;  }
    public Object getValue() { return value; }
    public Class  getType()  { return type;  }
    /**
     * For name position and value 3 this gives 'position = 3', the form toString shows inside
     * braces.
     */
    public String toString() { return new StringBuffer(name).append(" = ").append(value).toString(); }
  }
  /**
   * Names allowed inside a block, each with the type its value is converted to; any other name
   * makes createVariable throw. It must be declared before TEMPLATES, because static fields
   * initialize in text order and building TEMPLATES already parses templates against this table.
   */
  private static final Object[][] CONFIGURED_VARIABLES = new Object[][] { { "position",  Integer.TYPE } };
  /**
   * Registry instance, built when the class is loaded, so both template sources are read at that
   * moment.
   */
  private static final Template   TEMPLATES            = new Template();
  
  private String  fName;
  private String  fText;
  /**
   * Raw text with its blocks still in place; equals compares it and saveTemplates writes it back,
   * while fText holds the stripped form.
   */
  private String  fStore;
  private boolean fEnabled;
  private String  fDescription;
  /**
   * fVariables and fIndizes are filled by parse; getPreview and toString pair the j-th offset with
   * the j-th variable.
   */
  private List    fVariables;
  private int[]   fIndizes;
  /**
   * Only the registry instance fills these two lists; single templates leave them null.
   */
  private List    fDefaultTemplates;
  private List    fTemplates;
  
  private static final String FILE_TEMPLATES        = ".templates";
  private static final String ELEMENT_TEMPLATES     = "templates";
  private static final String ELEMENT_TEMPLATE      = "template";
  private static final String ATTRIBUTE_NAME        = "name";
  private static final String ATTRIBUTE_DESCRIPTION = "description";
  private static final String ATTRIBUTE_ENABLED     = "enabled";
  
  /**
   * The text is parsed at once, so an unknown or unconvertible variable makes construction throw
   * IllegalArgumentException.
   */
  private Template(String name, String description, String text, boolean enabled) {
    Assert.isNotNull(name);
    Assert.isNotNull(description);
    Assert.isNotNull(text);
    fName        = name;
    fDescription = description;
    fStore       = text;
    fText        = parse(text);
    fEnabled     = enabled;
  }
  
  private Template() {
    fDefaultTemplates = loadTemplates(getClass().getResourceAsStream("defaultTemplates.xml"));
    // Sorted by name through compareTo, so saveTemplates treats a user list as default only when
    // it has this same order.
    Collections.sort(fDefaultTemplates);
    // A missing file leaves fTemplates null, and loadTemplates also returns null for unreadable
    // XML; both cases fall through to the copies below.
    try {
      fTemplates = loadTemplates(new FileInputStream(DbEditPlugin.getDefault().getStateLocation().append(FILE_TEMPLATES).toFile()));
    } catch (FileNotFoundException e) {
    }
    if (fTemplates == null) {
      fTemplates = new ArrayList();
      for (int i = 0; i < fDefaultTemplates.size(); i++) {
        Template template = (Template) fDefaultTemplates.get(i);
        // The copy lets setEnabled on a user template leave its default unchanged; the clone is
        // shallow, so parsed variables and offsets stay shared.
        fTemplates.add(template.clone());
      }
    }
  }
  
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Template implements Cloneable, so Object.clone does not throw here.
      throw new InternalError();
    }
  }
  
  public static final Template getInstance() {
    return TEMPLATES;
  }
  
  public Template[] getAllTemplates() {
    // Returns a fresh array, but the Template objects in it are the registry's own.
    return (Template[]) fTemplates.toArray(new Template[fTemplates.size()]);
  }
  
  public Template[] getDefaultTemplates() {
    return (Template[]) fDefaultTemplates.toArray(new Template[fDefaultTemplates.size()]);
  }
  
  public static Template createTemplate(String name, String description, String text, boolean enabled) {
    return new Template(name, description, text, enabled);
  }
  
  public void addTemplate(Template template) {
    Assert.isNotNull(template);
    fTemplates.add(template);
  }
  
  public void removeTemplate(Template template) {
    // List.remove uses equals, so the first template with the same name, description, raw text and
    // enabled flag is removed, not only the same object.
    fTemplates.remove(template);
  }
  
  public void save() {
    saveTemplates(fTemplates);
  }
  
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof Template))
      return false;
    Template template = (Template) obj;
    // The raw stored text is compared rather than fText, so templates that differ only inside
    // their blocks are unequal.
    return (fName != null && fName.equals(template.fName) && fDescription != null &&
            fDescription.equals(template.fDescription) && fStore != null &&
            fStore.equals(template.fStore) && fEnabled == template.fEnabled);
  }
  
  public int compareTo(Object o) {
    // Orders by name only; an object that is not a Template compares as equal.
    return (o instanceof Template) ? fName.compareTo(((Template)o).fName) : 0;
  }
  
  /**
   * Returns the variables whose name matches exactly, in parse order, or an empty array when none
   * do.
   */
  public ContextVariable[] getVariables(String name) {
    List sub = new ArrayList();
    for (int i = 0; i < fVariables.size(); i++) {
      ContextVariable variable = (ContextVariable)fVariables.get(i);
      if (variable.getName().equals(name)) {
        sub.add(variable);
      }
    }
    return (ContextVariable[]) sub.toArray(new ContextVariable[sub.size()]);
  }
  
  public int[] getIndizes() {
    // The copy keeps callers from changing offsets that this template shares with its clones.
    int[] copy = new int[fIndizes.length];
    System.arraycopy(fIndizes, 0, copy, 0, fIndizes.length);
    return copy;
  }
  
  public String getText() {
    return fText;
  }
  
  /**
   * Gives saveTemplates the raw form with its blocks.
   */
  String getStore() {
    return fStore;
  }
  
  // Strips the {name=value,...} blocks from the text, remembering where each block started
  // and which variables it declared.
  private String parse(String text) {
    StringBuffer sb           = new StringBuffer();
    StringBuffer var          = new StringBuffer();
    List         indizes      = new ArrayList();
    List         variables    = new ArrayList();
    // Bit 0 of state marks being inside a block, and a backslash sets bit 1 so the next character
    // is taken literally. Braces open or close a block only while bit 1 is clear.
    int          state        = 0;
    // j counts the characters already written to sb, so each '{' records its offset in the
    // stripped text. For 'AB{position=1}C' the brace is seen at j = 2 and recorded as 2. At '}' j
    // is 13 and drops by the 10 block characters plus two braces to 1, and the loop's j++ brings
    // it back to 2 for 'C', giving 'ABC' with offset 2.
    for (int i = 0, j = 0; i < text.length(); i++, j++) {
      char c  = text.charAt(i);
      // The escaped character is kept whatever it is, including a backslash or brace, and bit 1 is
      // cleared again.
      if (state >= 2) {
        state &= 1;
        if (state == 0)
          sb.append(c);
        else
          var.append(c);
        continue;
      }
      switch (c) {
        // The backslash itself is not copied, so j is stepped back to cancel the loop's increment.
        case '\\' : state ^= 2;
                    j--;
                    break;
        // A '{' seen inside a block also sets state 1 and records another offset.
        case '{'  : if (state < 2) {
                      state = 1;
                      indizes.add(new Integer(j));
                    }
                    break;
        case '}'  : if (state < 2) {
                      state       = 0;
                      // One block may declare several comma-separated variables; all are appended
                      // in order.
                      variables.addAll(parseVarList(var.toString()));
                      j-= var.length() + 2;
                      var.setLength(0);
                    }
                    break;
        default   : if (state == 0)
                      sb.append(c);
                    else
                      var.append(c);
      }
    }
    // Results are stored as side effects, so parse must have run before getVariables, getIndizes,
    // getPreview or toString are used.
    fVariables = variables;
    fIndizes   = new int[indizes.size()];
    for (int i = 0; i < indizes.size(); i++) {
      Integer intValue = (Integer)indizes.get(i);
      fIndizes[i] = intValue.intValue();
    }
    return sb.toString();
  }

  /**
   * Splits 'a=1,b=2' into pairs. Spaces are dropped anywhere, so 'position = 3' gives name
   * 'position' and value '3'; a second '=' is skipped and the characters after it join the value.
   * The last pair is added even when empty, so an empty block '{}' reaches createVariable with an
   * empty name and throws.
   */
  private List parseVarList(String text) {
    List         list      = new ArrayList();
    StringBuffer name      = new StringBuffer();
    StringBuffer val       = new StringBuffer();
    int          state     = 0;
    for (int i = 0; i < text.length(); i++) {
      char c  = text.charAt(i);
      switch (c) {
        case ' '  : break;
        case '='  : state  = 1;
                    break;
        case ','  : list.add(createVariable(name.toString(), val.toString()));
                    name.setLength(0);
                    val.setLength(0);
                    state  = 0;
                    break;
        default   : if (state == 0)
                      name.append(c);
                    else
                      val.append(c);                    
      }
    }
    list.add(createVariable(name.toString(), val.toString()));
    return list;
  }
  
  /**
   * Any failure while converting, even an Error, is rethrown as IllegalArgumentException naming
   * the value, the variable and the expected type.
   */
  private ContextVariable createVariable(String name, String value) {
    for (int i = 0; i < CONFIGURED_VARIABLES.length; i++) {
      if (CONFIGURED_VARIABLES[i][0].equals(name)) {
        Class type = (Class)CONFIGURED_VARIABLES[i][1];
        try {
          return new ContextVariable(name, convert(value, type), type);
        } catch (Throwable t) {
          throw new IllegalArgumentException(new StringBuffer("Cannot convert value '").append(value).append("' of variable '").append(name).append("'").
                                             append("\nNested Exception: ").append(t).
                                             append("\nThe expected type for this kind of variable is <").append(type.getName()).append(">").toString());
        }
      }
    }
    throw new IllegalArgumentException(new StringBuffer("Unknown variable <").append(name).append(">").toString());
  }
  
  /**
   * Primitive types go through the wrapper's valueOf, so 'x' for int throws NumberFormatException;
   * for char only the first character is kept and an empty value throws. Any other class needs a
   * public constructor taking one String, found by reflection.
   */
  private Object convert(String value, Class type) throws Throwable {
    if (type == null)
      return value;
    
    if (Integer.TYPE.equals(type)) {
      return Integer.valueOf(value);
    } else {
    if (Short.TYPE.equals(type)) {
      return Short.valueOf(value);
    } else {
    if (Long.TYPE.equals(type)) {
      return Long.valueOf(value);
    } else {
    if (Float.TYPE.equals(type)) {
      return Float.valueOf(value);
    } else {
    if (Double.TYPE.equals(type)) {
      return Double.valueOf(value);
    } else {
    if (Character.TYPE.equals(type)) {
      return new Character(value.charAt(0));
    } else {
    if (Byte.TYPE.equals(type)) {
      return Byte.valueOf(value);
    } else {
    if (Boolean.TYPE.equals(type)) {
      return Boolean.valueOf(value);
    } else {
      Class[] parameterTypes = new Class[1];
      // The String class is looked up once and cached in the static stringClass field.
      Class stringType = stringClass;
      if (stringType == null) {
        try {
            stringType = Class.forName("java.lang.String");
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        stringClass = stringType;
      }
      parameterTypes[0] = stringType;
      Constructor constructor = type.getConstructor(parameterTypes);
      return constructor.newInstance(new Object[] { value });
    }}}}}}}}
  }

  /**
   * Rebuilds the text with each block shown as {value} at its offset. For fText 'ABC' with offset
   * 2 and value 1, 'A' and 'B' are copied, then at i = 2 '{1}' goes in before 'C', giving
   * 'AB{1}C'. An offset equal to the text length still gets its block, since the loop runs until
   * every offset is used; the tail after the last block is appended at the end.
   */
  public String getPreview() {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    int j = 0;
    while (j < fIndizes.length) {
      while (j < fIndizes.length && i == fIndizes[j]) {
        sb.append('{');
        sb.append(((ContextVariable) fVariables.get(j++)).value);
        sb.append('}');
      }
      if (i < fText.length())
        sb.append(fText.charAt(i));
      i++;
    }
    if (i < fText.length())
      sb.append(fText.substring(i));
    return sb.toString();
  }

  public boolean isEnabled() {
    return fEnabled;
  }
  
  public String getName() {
    return fName;
  }
  
  public String getDescription() {
    return fDescription;
  }
  
  public void setEnabled(boolean enabled) {
    fEnabled = enabled;
  }
  
  private List loadTemplates(InputStream inputStream) {
    List templates = new ArrayList();
    // A null stream, as from a missing resource, yields an empty list, while unreadable XML is
    // logged and yields null.
    if (inputStream == null)
      return templates;
    XMLMemento memento = null;
    try {
      memento = XMLMemento.createReadRoot(new InputStreamReader(inputStream));
    } catch (Exception e) {
      DbEditPlugin.logError("Unable to load templates", e);
      return null;
    } finally {
      // The stream is closed in every case, including after a parse failure.
      try {
          inputStream.close();
      } catch (IOException e) {
      }
    }
    IMemento[] children = memento.getChildren(ELEMENT_TEMPLATE);
    for (int i = 0; i < children.length; i++) {
      IMemento child = children[i];
      String name    = child.getString(ATTRIBUTE_NAME);
      String desc    = child.getString(ATTRIBUTE_DESCRIPTION);
      // A missing enabled attribute gives false.
      boolean val    = Boolean.valueOf(child.getString(ATTRIBUTE_ENABLED)).booleanValue();
      String txt     = child.getTextData();
      Template templ = null;
      try {
        // A missing name or description, or a bad variable, fails here; that entry is logged and
        // skipped and the rest still load.
        templ = Template.createTemplate(name, desc, txt == null ? "" : txt, val);
      } catch (Exception e) {
        DbEditPlugin.logError("Found and invalid template in the property store", e);
        continue;
      }
      templates.add(templ);
    }
    return templates;
  }
  
  private void saveTemplates(List templates) {
    // List equality is ordered and element by element, so an unchanged default list deletes the
    // file and the next load falls back to clones of the defaults.
    if (templates.equals(fDefaultTemplates)) {
      DbEditPlugin.getDefault().getStateLocation().append(FILE_TEMPLATES).toFile().delete();
      return;
    }
    XMLMemento memento = XMLMemento.createWriteRoot(ELEMENT_TEMPLATES);
    Iterator   it = templates.iterator();
    while (it.hasNext()) {
      Template   template = (Template)it.next();
      IMemento   child    = memento.createChild(ELEMENT_TEMPLATE);
      child.putString(ATTRIBUTE_NAME, template.getName());
      child.putString(ATTRIBUTE_DESCRIPTION, template.getDescription());
      child.putString(ATTRIBUTE_ENABLED, new Boolean(template.isEnabled()).toString());
      // The raw text with its blocks is saved, so a reload parses it again.
      child.putTextData(template.getStore());
    }
    Writer writer = null;
    try {
      writer = new FileWriter(DbEditPlugin.getDefault().getStateLocation().append(FILE_TEMPLATES).toFile());
      memento.save(writer);
    } catch (IOException e) {
      DbEditPlugin.logError("Unable to save templates", e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * Like getPreview but shows each block as {name = value}; a block at the very end of the text is
   * not shown, since this loop stops at the last character.
   */
  public String toString() {
    if (fName == null)
      return super.toString();
    StringBuffer sb = new StringBuffer(fName).append(": ");
    int j = 0;
    for (int i = 0; i < fText.length(); i++) {
      while (j < fIndizes.length && i ==  fIndizes[j]) {
        sb.append('{');
        sb.append(fVariables.get(j++));
        sb.append('}');
      }
      sb.append(fText.charAt(i));
    }
    return sb.toString();
  }
  
  /**
   * Cache for the String class, filled on first use by convert.
   */
  static Class stringClass;
}
