/*
 * Wraps Archaius so that a polled source can be read as typed properties. The constructor installs
 * a DynamicConfiguration, driven by the given scheduler, as the process-wide configuration. It
 * then keeps the DynamicPropertyFactory that reads from it. Each getter looks up a property by key
 * and returns its current value or the supplied default, and the single-argument getters forward
 * with fixed defaults.
 */
package com.dalvaza.distributed.config.dynamic;

import com.netflix.config.AbstractPollingScheduler;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicConfiguration;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.config.FixedDelayPollingScheduler;

/**
 * @see DynamicConfigFromRedisResource
 */
public class DynamicConfig{
    private DynamicPropertyFactory dynamicPropertyFactory;
    public DynamicConfig(AbstractDynamicConfigResource source) {
        // Uses FixedDelayPollingScheduler with Archaius' default delay settings.
        this(source, new FixedDelayPollingScheduler());
    }
    public DynamicConfig(AbstractDynamicConfigResource source, AbstractPollingScheduler scheduler) {
        DynamicConfiguration configuration = new DynamicConfiguration(source, scheduler);
        // install must come before getInstance so that the factory reads the polled configuration.
        ConfigurationManager.install(configuration);
        dynamicPropertyFactory = DynamicPropertyFactory.getInstance();
    }
    public String getString(String key) {
        return getString(key, "");
    }
    
    public String getString(String key, String defaultStr) {
        // Each call fetches the property from the factory, so the value reflects the most recent
        // poll applied.
        DynamicStringProperty prop = dynamicPropertyFactory.getStringProperty(key, defaultStr);
        return prop.getValue();
    }
    
    public int getInt(String key) {
        // An absent key yields 0 here; getLong and getBoolean likewise fall back to 0 and false.
        return getInt(key, 0);
    }
    public int getInt(String key, int defaultInt) {
        DynamicIntProperty prop = dynamicPropertyFactory.getIntProperty(key, defaultInt);
        return prop.getValue();
    }
    public long getLong(String key) {
        return getLong(key, 0);
    }
    public long getLong(String key, long defaultLong) {
        DynamicLongProperty prop = dynamicPropertyFactory.getLongProperty(key, defaultLong);
        return prop.getValue();
    }
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }
    public boolean getBoolean(String key, boolean defaultBoolean) {
        DynamicBooleanProperty prop = dynamicPropertyFactory.getBooleanProperty(key, defaultBoolean);
        return prop.getValue();
    }

    /**
     * Demo that polls Redis through DynamiceConfigPollingScheduler and prints
     * spring.application.name every two seconds. The printing runs on a non-daemon thread that
     * loops forever, so the JVM keeps running, and any exception in an iteration is discarded
     * before the loop continues.
     */
    public static void main(String[] args) {
        final AbstractDynamicConfigResource source = new DynamicConfigFromRedisResource();
        AbstractPollingScheduler scheduler = new DynamiceConfigPollingScheduler(1000, 2000);
        final DynamicConfig configuration = new DynamicConfig(source, scheduler);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                while(true){
                    try{
                        Thread.sleep(2000);
                        String value = configuration.getString("spring.application.name","default");
                        System.out.println("-----vaule:" + value);
                    } catch(Exception e){
                    }
                }
            }
        }).start();
   }

}
