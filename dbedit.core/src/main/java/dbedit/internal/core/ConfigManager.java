/*
 * Keeps the list of saved connection configurations and stores it as XML in bookmarks.xml under
 * the plugin's state location. The list is loaded lazily: every public read goes through
 * getConfigurations, which calls readConfigurations on first use, while startup reloads it on
 * demand. Add and remove work on that shared list and report each change to the registered
 * listeners through notifyListeners, which Configuration also calls for its own property changes.
 * shutdown writes the list back unless the earlier read failed partway.
 */
package dbedit.internal.core;

import dbedit.core.ConfigChangedEvent;
import dbedit.core.DbEditCore;
import dbedit.core.IConfigListener;
import dbedit.core.IConfigManager;
import dbedit.core.IConfiguration;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

public class ConfigManager implements IConfigManager {
    
    private static final String BOOKMARK_FILENAME = "bookmarks.xml"; //$NON-NLS-1$
    // element names in xml data
    private static final String ELEMENT_BOOKMARKS = "bookmarks"; //$NON-NLS-1$
    private static final String ELEMENT_CONFIG = "config"; //$NON-NLS-1$
    private static final String ELEMENT_NAME = "name"; //$NON-NLS-1$
    private static final String ELEMENT_DRIVER = "driver"; //$NON-NLS-1$
    private static final String ELEMENT_URL = "url"; //$NON-NLS-1$
    private static final String ELEMENT_USER = "user"; //$NON-NLS-1$
    private static final String ELEMENT_DEFAULT_SCHEMA = "defaultSchema"; //$NON-NLS-1$
    private static final String ELEMENT_PROPERTY = "property"; //$NON-NLS-1$
        // property element attributes
        private static final String ELEMENT_VALUE = "value"; //$NON-NLS-1$
    private static final String ELEMENT_PATH = "path"; //$NON-NLS-1$
    private static final String ELEMENT_PATH_ENTRY = "entry"; //$NON-NLS-1$
    private static final IPath CONFIG_PATH;
    static {
        // Resolved once when the class loads, so the plugin instance returned by
        // DbEditCore.getDefault must already exist by then.
        CONFIG_PATH = DbEditCore.getDefault().getStateLocation().append(BOOKMARK_FILENAME);
    }

    /**
     * Null until the first read; once set it is only replaced by a later call to
     * readConfigurations.
     */
    private List fConfigurations; // list of IConfiguration-objects
    private List fConfigListeners = new ArrayList(2);
    private boolean fUnreadable; // set when the file could not be read whole
    
    /**
     * @see dbedit.core.IConfigManager#getAllConfigurations()
     */
    public IConfiguration[] getAllConfigurations() {
        return getConfigurations();
    }

    /**
     * @see dbedit.core.IConfigManager#getConfiguration(java.lang.String)
     */
    public IConfiguration getConfiguration(String name) {
        // Linear search with case-sensitive equals on the name; the first match wins and null
        // means no match.
        IConfiguration[] configurations = getConfigurations();
        for (int i = 0; i < configurations.length; i++) {
            if (configurations[i].getName().equals(name)) {
                return configurations[i];
            }
        }
        return null;
    }

    /**
     * saves all configurations into bookmarks.xml file
     */
    private void saveConfigurations() {
        try {
            // Builds the whole XML tree in memory first, so nothing is written if building it
            // throws.
            PersistableData memento = PersistableData.createWriteRoot(ELEMENT_BOOKMARKS);
            IConfiguration[] configurations = getConfigurations();
            for (int i = 0; i < configurations.length; i++) {
                IConfiguration conf = configurations[i];
                PersistableData data = memento.createChild(ELEMENT_CONFIG);
                data.putString(ELEMENT_NAME, conf.getName());
                data.putString(ELEMENT_DRIVER, conf.getDriverClassName());
                data.putString(ELEMENT_URL, conf.getUrl());
                data.putString(ELEMENT_USER, conf.getUser());
                // only save default schema name if it differs from the user name
                if (conf.getDefaultSchema() == null ? conf.getUser() != null : !conf.getDefaultSchema().equals(conf.getUser())) {
                    // Paired with Configuration.getDefaultSchema, which falls back to the user:
                    // with user APP and schema APP no element is written, the read then passes
                    // null, and the getter yields APP again.
                    data.putString(ELEMENT_DEFAULT_SCHEMA, conf.getDefaultSchema());
                }
                // create path element only if classpath contains entries 
                PersistableData path = null;
                String[] strings = conf.getClasspath();
                if (strings.length > 0) {
                    path = data.createChild(ELEMENT_PATH);
                }
                // Runs only when strings is non-empty, which is exactly when path was created
                // above, so path is never null inside the loop.
                for (int j = 0; j < strings.length; j++) {
                    PersistableData entry = path.createChild(ELEMENT_PATH_ENTRY);
                    entry.putTextData(strings[j]);
                }
                // Only keys stored explicitly are written; for Configuration these exclude values
                // that equal a default, so defaults are not saved.
                for (Iterator it = conf.getAdditionalPropertyKeys(); it.hasNext();) {
                    String name = (String) it.next();
                    PersistableData entry = data.createChild(ELEMENT_PROPERTY);
                    entry.putString(ELEMENT_NAME, name);
                    entry.putString(ELEMENT_VALUE, conf.getAdditionalProperty(name));
                }
            }
            // With no configurations the file is deleted rather than written empty, so the next
            // read finds no file and starts with an empty list.
            if (configurations.length == 0) {
                CONFIG_PATH.toFile().delete();
            } else {
                memento.save(new FileWriter(CONFIG_PATH.toFile()));
            }
        } catch (Exception e) {
            // Save errors are only logged; the caller of shutdown is not told that nothing was
            // written.
            ErrorHandler.logError("Error while saving the configuration", e); //$NON-NLS-1$
        }
    }

    /**
     * @see dbedit.core.IConfigManager#addConfiguration(dbedit.core.IConfiguration)
     */
    public void addConfiguration(IConfiguration config) {
        Assert.isNotNull(config);
        // a configuration with an already used name is not added
        IConfiguration[] configurations = getConfigurations();
        synchronized (fConfigurations) {
            for (int i = 0; i < configurations.length; i++) {
                if (configurations[i].getName().equals(config.getName())) {
                    // A duplicate name is dropped silently, with no event sent.
                    return;
                }
            }
            fConfigurations.add(config);
        }
        // Listeners are called after the lock is released.
        notifyListeners(new ConfigChangedEvent(config, 1));
    }

    /**
     * @see dbedit.core.IConfigManager#removeConfiguration(dbedit.core.IConfiguration)
     */
    public void removeConfiguration(IConfiguration configuration) {
        Assert.isNotNull(configuration);
        IConfiguration[] configurations = getConfigurations();
        synchronized (fConfigurations) {
            for (int i = 0; i < configurations.length; i++) {
                if (configurations[i].getName().equals(configuration.getName())) {
                    // Listeners are told before the entry leaves the list, so during the callback
                    // it is still returned by getConfiguration.
                    notifyListeners(new ConfigChangedEvent(configurations[i], 2));
                    // Removes by the index found in the snapshot, which matches the list because
                    // both come from the same list inside the same lock; matching is by name, not
                    // by object identity.
                    fConfigurations.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * reads configurations from file specified in CONFIG_PATH
     */
    private void readConfigurations() {
        // A new list replaces any earlier one, so a later startup discards configurations that
        // were added but not saved.
        fConfigurations = new ArrayList();
        FileReader reader = null;
        try {
            try {
                reader = new FileReader(CONFIG_PATH.toFile());
            } catch (FileNotFoundException e) {
                // no bookmarks file exists yet, so there is nothing to read
            }
            // A missing file is the normal first-run case: the list stays empty and fUnreadable
            // stays false, so shutdown may create the file.
            if (reader == null) {
                return;
            }
            PersistableData memento = PersistableData.createReadRoot(reader);
            PersistableData[] children = memento.getChildren(ELEMENT_CONFIG);
            for (int i = 0; i < children.length; i++) {
                PersistableData confData = children[i];
                Properties properties = null;
                PersistableData[] configProperties = confData.getChildren(ELEMENT_PROPERTY);
                for (int j = 0; j < configProperties.length; j++) {
                    PersistableData entry = configProperties[j];
                    // Stays null when the config has no property elements; Configuration then
                    // reports no additional keys.
                    if (properties == null) {
                        properties = new Properties();
                    }
                    properties.setProperty(entry.getString(ELEMENT_NAME), entry.getString(ELEMENT_VALUE));
                }
                // Stays null when there is no path element; Configuration.getClasspath turns null
                // into an empty array.
                String[] strings = (String[]) null;
                PersistableData path = confData.getChild(ELEMENT_PATH);
                if (path != null) {
                    PersistableData[] entries = path.getChildren(ELEMENT_PATH_ENTRY);
                    strings = new String[entries.length];
                    for (int j = 0; j < entries.length; j++) {
                        strings[j] = entries[j].getTextData();
                    }
                }
                // The argument order follows the Configuration constructor (name, user, driver,
                // url), not the order in which the values were written.
                Configuration conf = new Configuration(
                        confData.getString(ELEMENT_NAME),
                        confData.getString(ELEMENT_USER),
                        confData.getString(ELEMENT_DRIVER),
                        confData.getString(ELEMENT_URL),
                        confData.getString(ELEMENT_DEFAULT_SCHEMA),
                        properties,
                        strings);
                fConfigurations.add(conf);
            }
        } catch (Exception e) {
            ErrorHandler.logError("Error while reading the configuration", e); //$NON-NLS-1$
            // Configurations read before the failure stay in the list, but the flag stops shutdown
            // from replacing the file with that partial list.
            fUnreadable = true;
        }
    }

    /**
     * @see dbedit.core.IConfigManager#addConfigListener(dbedit.core.IConfigListener)
     */
    public void addConfigListener(IConfigListener listener) {
        // There is no duplicate check, so a listener added twice is called twice per event.
        fConfigListeners.add(listener);
    }

    /**
     * @see dbedit.core.IConfigManager#removeConfigListener(dbedit.core.IConfigListener)
     */
    public void removeConfigListener(IConfigListener listener) {
        fConfigListeners.remove(listener);
    }

    /**
     * notifies all configuration listeners about a sepcific configuration event
     * 
     * @param event
     * @see ConfigChangedEvent
     */
    protected void notifyListeners(ConfigChangedEvent event) {
        // Iterates over a copy so that listeners removed during the loop, including by the catch
        // below, do not disturb it.
        IConfigListener[] listeners = (IConfigListener[]) fConfigListeners
                .toArray(new IConfigListener[fConfigListeners.size()]);
        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].configurationChanged(event);
            } catch (Throwable t) {
                // A listener that throws is dropped for good, and the remaining listeners still
                // receive the event.
                removeConfigListener(listeners[i]);
                ErrorHandler.logError("Configuration Listener throwed an exception", t); //$NON-NLS-1$
            }
        }
    }

    /**
     * returns configurations read from file CONFIG_PATH
     * @return configurations from configuration file
     */
    private IConfiguration[] getConfigurations() {
        if (fConfigurations == null) {
            readConfigurations();
        }
        // Returns a new array, so callers cannot change the list through it.
        return (IConfiguration[]) fConfigurations.toArray(new IConfiguration[fConfigurations
                .size()]);
    }

    /**
     * @see dbedit.core.IConfigManager#shutdown()
     */
    public void shutdown() {
        // A file that could not be read is kept as it is, not overwritten with what was read of it.
        if (!fUnreadable) {
            saveConfigurations();
        }
    }

    /**
     * @see dbedit.core.IConfigManager#startup()
     */
    public void startup() {
        // Reads again even if the list is already loaded.
        readConfigurations();
    }

}
