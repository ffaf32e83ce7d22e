/*
 * Loads a Groovy script and uses it in two ways. runScript compiles the script, creates an
 * instance and passes the script's invokeMethod to PreExecuteMethods, whose setters copy the
 * script's return values into the ApiConfig. applyTransform evaluates the script with the response
 * bound as inputJson and returns what transformResponse gives back. The script text comes from the
 * config, and it is decoded first when it looks like Base64. When runScript has no inline text, it
 * reads a file from the pre-execute path instead. Both paths turn every failure into a
 * DriverException. The config is changed in place, so values read from it before runScript don't
 * see the script's results.
 */
package com.galvifen.jdbc.preexecute;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for running and executing groovy scripts.
 *
 * A GroovyScriptRunner object should be initialized with an instance of ApiConfig,
 * which holds the necessary configurations to run the Groovy script.
 */
public class GroovyScriptRunner {
    private static final Logger log = LoggerFactory.getLogger(GroovyScriptRunner.class);
    /**
     * Shared with PreExecuteMethods, which writes the script's values into this object.
     */
    private final ApiConfig config;

    public GroovyScriptRunner(final ApiConfig config){
        this.config = config;
    }

    /**
     * Runs a Groovy script by either loading it from a file or from a script provided through configurations.
     * The Groovy script is then compiled and instantiated into an object. The values returned by the script
     * are then applied to the configuration through the setters of PreExecuteMethods.
     *
     * @throws DriverException If an error occurs during script compilation or execution.
     */
    public void runScript(){
        Object obj = null;
        final String preExecuteScript = this.config.getPreExecuteScript();
        String script = this.config.getScript();
        // When there is neither inline text nor a script file name, the method returns without
        // changing the config.
        if(StringUtils.isBlank(script) && StringUtils.isBlank(preExecuteScript))
          return;
        // Base64.isBase64 only checks that every character belongs to the Base64 alphabet or is
        // whitespace. Inline text made only of letters, digits, '+', '/', '=' and spaces is
        // therefore decoded as well.
        if(StringUtils.isNotBlank(script) && Base64.isBase64(script))
            script = new String(Base64.decodeBase64(script.getBytes()));
        // Try-with-resources closes the loader once the setters have run, so the library jars
        // added to it are used only for this run.
        try (final GroovyClassLoader classLoader = new GroovyClassLoader()){
            addLibraryJars(classLoader);
            // Inline text takes precedence. This branch is reached only when the script is blank,
            // so the check above guarantees a non-blank file name. For example, path
            // "/opt/scripts" and name "auth.groovy" give "/opt/scripts/auth.groovy" on a system
            // that uses '/' as the separator.
            if(StringUtils.isBlank(script)){
               final String fileLocation = String.join(File.separator,
                        this.config.getPreExecuteScriptPath(), this.config.getPreExecuteScript());
               final File file = new File(fileLocation);
               if(!file.exists()){
                   // This DriverException is also caught by the handler below and rethrown with
                   // its message after the generic "Exception occurred" prefix.
                   throw new DriverException("Pre-execution script file does not exists.");
               }
               script = new String(Files.readAllBytes(file.toPath()));
            }
            // Compiles only. Syntax errors surface here as MultipleCompilationErrorsException.
            var scriptClass = classLoader.parseClass(script);
            // Uses the public no-argument constructor of the compiled script class.
            obj = scriptClass.getDeclaredConstructor().newInstance();
            // invokeMethod(String, Object) is declared by every Groovy object, so this lookup lets
            // the setters call any script method by its name.
            Method m = scriptClass.getMethod("invokeMethod", String.class, Object.class);
            applySetters(m, obj);
        } catch (Exception e){
          // Compiler errors are rethrown with only the compiler's message. Any other failure is
          // first logged with its stack trace.
          if(e instanceof MultipleCompilationErrorsException mcee){
              final String errorMessage = mcee.getMessage();
              log.error(errorMessage);
              throw new DriverException(errorMessage);
          }
          log.error("", e);
          throw new DriverException("Exception occurred while executing groovy code. Reason:: "+e.getMessage());
        }
    }

    /**
     * Invokes every setter of PreExecuteMethods, which reads values from the script object
     * and writes them into the configuration. Methods that take parameters, or that the compiler
     * added, are skipped. A setter that fails is logged and the others still run.
     *
     * @param method The script's invokeMethod used to call the script's methods.
     * @param obj The script instance on which the method is invoked.
     */
    private void applySetters(final Method method, final Object obj){
        final PreExecuteMethods preExecuteMethods = new PreExecuteMethods(method, obj, this.config);
        // getDeclaredMethods returns methods in no particular order, so the setters can run in any
        // order from one run to the next.
        final Method[] methods = PreExecuteMethods.class.getDeclaredMethods();
        for (Method m : methods){
            // Only the no-argument setters are run. isSynthetic skips methods that the compiler
            // generated and that do not appear in the source.
            if (m.getParameterCount() > 0 || m.isSynthetic())
                continue;
            try {
                // Each setter catches its own exceptions. This handler therefore mostly sees
                // failures of the reflective call itself.
                m.invoke(preExecuteMethods);
            } catch(Exception e) {
                log.error("{} :: Could not apply the script's value.", m.getName(), e);
            }
        }
    }

    /**
     * Adds every file found in the configured library directories to the class path of the loader.
     *
     * @param classLoader The GroovyClassLoader to which the Jar files should be added.
     * @throws MalformedURLException If the file URL is malformed.
     */
    private void addLibraryJars(final GroovyClassLoader classLoader) throws MalformedURLException {

        final List<String> jarLocations =  this.config.getLibPaths();
        // A null or empty libPaths list adds nothing, and the script then sees only the classes
        // already available to the loader.
        if(jarLocations == null || jarLocations.isEmpty())
            return;
        for(final String jarLocation: jarLocations){
            File file = new File(jarLocation);
            // Entries that do not exist or are not directories are skipped silently.
            if(!file.exists() || !file.isDirectory())
                continue;
            File[] files = file.listFiles();
            for(final File f : files){
                if(f.exists()) {
                    // Every entry in the directory is added, whatever its extension, including
                    // subdirectories. Nested directories are not searched.
                    classLoader.addURL(f.toURI().toURL());
                }
            }
        }
    }

    /**
     * Applies transformations to the input JSON using the groovy script provided in the configuration.
     * If an error occurs, it is logged and rethrown as a DriverException.
     *
     * @param input The JSON input to be transformed.
     * @return The transformed JSON.
     * @throws DriverException If an error occurs during script compilation or execution.
     */
    public JsonNode applyTransform(final JsonNode input){
        String script = this.config.getScript();
        // With no script the input is returned unchanged, which makes the transform optional.
        if(StringUtils.isBlank(script))
            return input;
        if(StringUtils.isNotBlank(script) && Base64.isBase64(script)){
            script = new String(Base64.decodeBase64(script.getBytes()));
        }
        try {
            // The appended call makes the script's transformResponse the value of evaluate. The
            // script must therefore define transformResponse and accept the bound input. If the
            // result is not a JsonNode, the cast fails and the failure is rethrown as a
            // DriverException.
            script = script +
                    "   \n     return transformResponse(inputJson);\n";
            Binding binding = new Binding();
            binding.setVariable("inputJson", input);
            // A new shell is created, and the script compiled, on every call. The jars from
            // libPaths are not added to this shell.
            GroovyShell shell = new GroovyShell(binding);
            return (JsonNode) shell.evaluate(script);
        } catch (Exception e){
            if(e instanceof MultipleCompilationErrorsException mcee){
                final String errorMessage = mcee.getMessage();
                log.error(errorMessage);
                throw new DriverException(errorMessage);
            }
            log.error("", e);
            throw new DriverException("Exception occurred while executing groovy code. Reason:: "+e.getMessage());
        }
    }

}
