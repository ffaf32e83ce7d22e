/*
 * Connects a compiled Groovy script to ApiConfig. Each public no-argument setter calls the script
 * method of the same name through the script's invokeMethod, casts the result and writes it into
 * the config. GroovyScriptRunner.applySetters finds these setters by reflection, so any new public
 * no-argument method added here also runs on every script. Each setter catches and logs its own
 * failure at debug level. A script that lacks a method, or returns the wrong type, leaves that
 * config value as it was.
 */
package com.galvifen.jdbc.preexecute;

import com.galvifen.jdbc.config.ApiConfig;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a collection of methods that can be executed before the actual query execution.
 * This class is designed to hold a method, its corresponding object instance, and the API configuration
 * that is required for executing the methods.
 *
 * The class provides several setter methods for different configurations like token, post body, username, password, etc.
 */
public class PreExecuteMethods {
    private static final Logger log = LoggerFactory.getLogger(PreExecuteMethods.class);

    /**
     * The script's invokeMethod(String, Object), which GroovyScriptRunner looked up.
     */
    public final Method method;
    /**
     * The script instance that the method is invoked on.
     */
    public final Object object;
    /**
     * Written by every setter. Changes are made in place on the runner's config.
     */
    public final ApiConfig apiConfig;

    /**
     * Constructor for PreExecuteMethods.
     *
     * @param method The method to be executed.
     * @param object The object instance on which the method is executed.
     * @param apiConfig The configuration required for method execution.
     */
    public PreExecuteMethods(final Method method, final Object object, final ApiConfig apiConfig){
      this.method = method;
      this.object = object;
      this.apiConfig = apiConfig;
    }

    /**
     * Sets the token as the Authorization header of the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setToken(){
        try {
            // The varargs call passes the method name and a null argument to invokeMethod. The
            // returned object is cast to String, and a value of another type ends in the catch
            // block.
            final String token = (String) this.method.invoke(object, "setToken", null);
            // The returned value is stored as the whole Authorization header, so any scheme prefix
            // must come from the script. The token goes into the existing headers map.
            apiConfig.getHeaders().put("Authorization", token);
        } catch (Exception e) {
            // When the script method itself throws, reflection wraps the error, and getCause logs
            // the script's own exception.
            log.debug("setToken :: Could not set token  due to {}", e.getCause());
        }
    }

    /**
     * Sets the post body on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setPostBody(){
        try {
            final String postBody = (String) this.method.invoke(object, "setPostBody", null);
            // A null returned by the script is passed on to setPostBody as it is.
            apiConfig.setPostBody(postBody);
        } catch (Exception e) {
            log.debug("setPostBody :: Could not set postBody due to {}", e.getCause());
        }
    }

    /**
     * Sets the username on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setUserName(){
        try {
            final String userName = (String) this.method.invoke(object, "setUserName", null);
            apiConfig.setUsername(userName);
        } catch (Exception e) {
            log.debug("setUserName :: Could not set username due to {}", e.getCause());
        }
    }

    /**
     * Sets the password on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setPassword(){
        try {
            final String password= (String) this.method.invoke(object, "setPassword", null);
            // Only the failure cause is logged, never the returned password.
            apiConfig.setPassword(password);
        } catch (Exception e) {
            log.debug("setPassword :: Could not set password due to {}", e.getCause());
        }
    }

    /**
     * Sets the strategy on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setStrategy(){
        try {
            final String strategy = (String) this.method.invoke(object, "setStrategy", null);
            // The strategy string is stored as it is, with no check against a set of known values.
            apiConfig.setStrategy(strategy);
        } catch (Exception e) {
            log.debug("setStrategy :: Could not set strategy due to {}", e.getCause());
        }
    }

    /**
     * Sets the table name on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setTableName(){
        try {
            final String tableName = (String) this.method.invoke(object, "setTableName", null);
            // The same returned value becomes both the table name and the connection name.
            apiConfig.setTableName(tableName);
            apiConfig.setName(tableName);
        } catch (Exception e) {
            log.debug("setTableName :: Could not set tableName due to {}", e.getCause());
        }
    }

    /**
     * Sets the headers on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setHeaders(){
        try {
            // The cast is unchecked. The key and value types are not verified here, so a map with
            // other element types still reaches setHeaders.
            final Map<String, String> headers = (Map<String, String>) this.method.invoke(object, "setHeaders", null);
            apiConfig.setHeaders(headers);
        } catch (Exception e) {
            log.debug("setHeaders :: Could not set headers due to {}", e.getCause());
        }
    }

    /**
     * Sets the query parameters on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setQueryParams(){
        try {
            final Map<String, String> queryParams = (Map<String, String>) this.method.invoke(object, "setQueryParams", null);
            apiConfig.setQueryParams(queryParams);
        } catch (Exception e) {
            log.debug("setQueryParams :: Could not set queryParams  due to {}", e.getCause());
        }
    }

    /**
     * Sets the parameters on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setParams(){
        try {
            // The cast is unchecked, just as for the headers map. List elements are not checked to
            // be Strings.
            final List<String> params = (List<String>) this.method.invoke(object, "setParams", null);
            apiConfig.setParams(params);
        } catch (Exception e) {
            log.debug("setParams :: Could not set params due to {}", e.getCause());
        }
    }

    /**
     * Sets the data path on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setDataPath(){
        try {
            final String dataPath = (String) this.method.invoke(object, "setDataPath", null);
            apiConfig.setDataPath(dataPath);
        } catch (Exception e) {
            log.debug("setDataPath :: Could not set dataPath due to {}", e.getCause());
        }
    }

    /**
     * Sets the method on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setMethod(){
        try {
            final String apiMethod = (String) this.method.invoke(object, "setMethod", null);
            apiConfig.setMethod(apiMethod);
        } catch (Exception e) {
            log.debug("setMethod :: Could not set method due to {}", e.getCause());
        }
    }

    /**
     * Sets the require tail on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setRequireTail(){
        try {
            // The script must return a String. Boolean.valueOf gives true only for "true" in any
            // letter case, so "yes" or null gives false. A Boolean returned by the script fails
            // the String cast and leaves requireTail unchanged.
            final Boolean requireTail = Boolean.valueOf((String) this.method.invoke(object, "setRequireTail", null));
            apiConfig.setRequireTail(requireTail);
        } catch (Exception e) {
            log.debug("setRequireTail :: Could not set requireTail due to {}", e.getCause());
        }
    }

    /**
     * Sets the schema on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setSchema(){
        try {
            final String schema = (String) this.method.invoke(object, "setSchema", null);
            // The schema string is stored as returned, null included.
            apiConfig.setSchema(schema);
        } catch (Exception e) {
            log.debug("setSchema :: Could not set schema due to {}", e.getCause());
        }
    }

    /**
     * Sets the sample on the API configuration.
     * If the execution of the method fails, it logs the cause.
     */
    public final void setSample(){
        try {
            final String sample = (String) this.method.invoke(object, "setSample", null);
            // The sample string is stored as returned, null included.
            apiConfig.setSample(sample);
        } catch (Exception e) {
            log.debug("setSsample :: Could not set sample due to {}", e.getCause());
        }
    }
}
