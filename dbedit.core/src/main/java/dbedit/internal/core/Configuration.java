/*
 * Holds one connection configuration: name, user, driver class, URL, default schema, classpath and
 * additional string properties. Additional properties are looked up in two layers, explicit values
 * over built-in defaults, and the setter keeps only values that differ from the default. Every
 * effective change marks the object dirty and is forwarded as a ConfigChangedEvent through
 * ConfigManager.notifyListeners.
 */
package dbedit.internal.core;

import dbedit.core.ConfigChangedEvent;
import dbedit.core.DbEditCore;
import dbedit.core.IConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.Assert;

public class Configuration implements IConfiguration {
    private String name;
    private String user;
    private String defaultSchema;
    private String driverClassName;
    private String url;
    private String[] classpath;
    private Properties properties;
    /**
     * Fallback layer for getAdditionalProperty, filled by initDefaults and setDefaultProperty.
     */
    private Properties defaultProperties;
    /**
     * Only notifyListeners assigns it, and only to true.
     */
    private boolean dirty;

    /**
     * stores all informations like name, database-url and additional properties 
     * 
     * @param name
     * @param user
     * @param driverClassName
     * @param url
     * @param defaultSchema
     * @param additionalProperties
     * @param classpath
     */
    public Configuration(
            String name,
            String user,
            String driverClassName,
            String url,
            String defaultSchema,
            Properties additionalProperties,
            String[] classpath) {
        // Only the name is required; the other arguments may be null.
        Assert.isNotNull(name);
        this.name = name;
        this.user = user;
        this.defaultSchema = defaultSchema;
        this.driverClassName = driverClassName;
        this.url = url;
        // May be null; setAditionalProperty creates it on first use.
        this.properties = additionalProperties;
        this.classpath = classpath;
        defaultProperties = new Properties();
        // Must run after defaultProperties is created, since setDefaultProperty writes into it.
        initDefaults();
    }
    
    private void initDefaults() {
        // initialize default (additional) properties
        setDefaultProperty("dbedit.core.autocommit", Boolean.TRUE.toString()); //$NON-NLS-1$
        setDefaultProperty("dbedit.core.scrollableResult", Boolean.TRUE.toString()); //$NON-NLS-1$
    }

    /**
     * @see dbedit.core.IConfiguration#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see dbedit.core.IConfiguration#getUser()
     */
    public String getUser() {
        return user;
    }

    /**
     * @see dbedit.core.IConfiguration#getDriverClassName()
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * @see dbedit.core.IConfiguration#getUrl()
     */
    public String getUrl() {
        return url;
    }

    /**
     * @see dbedit.core.IConfiguration#getClasspath()
     */
    public String[] getClasspath() {
        // Returns a new empty array each time the field is null, so callers never receive null.
        return classpath != null ? classpath : new String[0];
    }
    
    /**
     * @see dbedit.core.IConfiguration#getAdditionalProperty(java.lang.String)
     */
    public String getAdditionalProperty(String name) {
        String value = properties != null ? properties.getProperty(name) : null;
        // For example, if autocommit was never set explicitly, the lookup falls through to the
        // default and yields "true".
        return value != null ? value : defaultProperties.getProperty(name);
    }

    /**
     * @see dbedit.core.IConfiguration#getAdditionalPropertyKeys()
     */
    public Iterator getAdditionalPropertyKeys() {
        // Lists explicit keys only; defaults never appear, which is why ConfigManager saves only
        // non-default values.
        return properties != null ? properties.keySet().iterator() : Collections.EMPTY_LIST.iterator();
    }

    /**
     * @see dbedit.core.IConfiguration#getDefaultSchema()
     */
    public String getDefaultSchema() {
        // A null schema means "use the user name", so a null schema with user APP reports APP.
        return defaultSchema != null ? defaultSchema : user;
    }
    
    /**
     * @see dbedit.core.IConfiguration#setAditionalProperty(java.lang.String, java.lang.String)
     */
    public void setAditionalProperty(String name, String value) {
        if (properties == null) {
            properties = new Properties();
        }
        String old = properties.getProperty(name);
        // Null-safe change test: the reference check covers both being null, and equals covers
        // equal strings.
        if (old != value && (old == null || !old.equals(value))) {
            // A null value, or one equal to the default, removes the explicit entry. Setting
            // autocommit to "true" stores nothing, and the getter still reports "true" from the
            // defaults.
            if (value != null && !value.equals(defaultProperties.getProperty(name))) {
                properties.setProperty(name, value);
            } else {
                properties.remove(name);
            }
            notifyListeners(new ConfigChangedEvent(this, 3, name));
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setDriverClassName(java.lang.String)
     */
    public void setDriverClassName(String driverClassName) {
        if (this.driverClassName != driverClassName
                && (this.driverClassName == null || !this.driverClassName.equals(driverClassName))) {
            this.driverClassName = driverClassName;
            notifyListeners(new ConfigChangedEvent(this, 3,
                    "driverclassname")); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setName(java.lang.String)
     */
    public void setName(String name) {
        // The name is the key ConfigManager uses for lookup and duplicate checks, so renaming
        // changes which lookups find this object.
        if (this.name != name && (this.name == null || !this.name.equals(name))) {
            this.name = name;
            notifyListeners(new ConfigChangedEvent(this, 3, "name")); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setUrl(java.lang.String)
     */
    public void setUrl(String url) {
        if (this.url != url && (this.url == null || !this.url.equals(url))) {
            this.url = url;
            notifyListeners(new ConfigChangedEvent(this, 3, "url")); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setUser(java.lang.String)
     */
    public void setUser(String user) {
        if (this.user != user && (this.user == null || !this.user.equals(user))) {
            this.user = user;
            notifyListeners(new ConfigChangedEvent(this, 3, "user")); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setDefaultSchema(java.lang.String)
     */
    public void setDefaultSchema(String schemaName) {
        if (defaultSchema != schemaName
                && (defaultSchema == null || !defaultSchema.equals(schemaName))) {
            defaultSchema = schemaName;
            notifyListeners(new ConfigChangedEvent(this, 3,
                    "defaultSchema")); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfiguration#setClasspath(java.lang.String[])
     */
    public void setClasspath(String[] classpath) {
        // Arrays.equals handles nulls and compares element by element, so a null array and an
        // empty array still count as a change.
        if(Arrays.equals(this.classpath, classpath)) {
            return;
        }
        this.classpath = classpath;
        notifyListeners(new ConfigChangedEvent(this, 3, "classpath")); //$NON-NLS-1$
    }
    
    /**
     * notifies all the configuration listeners about one or more config changes
     * 
     * @param event
     */
    private void notifyListeners(ConfigChangedEvent event) {
        // The cast requires DbEditCore.getConfigManager to return this package's ConfigManager,
        // otherwise it throws ClassCastException.
        dirty = true;
        ((ConfigManager) DbEditCore.getConfigManager()).notifyListeners(event);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * sets a default property into defaultProperties list; null names or values are ignored
     */
    public void setDefaultProperty(String name, String value) {
        // Skipping nulls avoids the NullPointerException that Properties, as a Hashtable, throws
        // for null keys or values.
        if(name == null || value == null) {
            return;
        }
        
        defaultProperties.setProperty(name, value);
    }
}
