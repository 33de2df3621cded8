package nz.co.zalnoren.hmsonline.admin;

import java.io.File;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;

public class ServiceInstallParameters {

    /**
     * Not read by NTServiceAdmin, which always installs with its own INSTALLER_NAME.
     */
    private String installerName = "JavaService.exe";

    private String serviceName = "ZalnoRen Quantum";

    /**
     * The class path is set to the absolute form of FileUtils.getFixedPath(""), and the option is
     * quoted so a path with spaces stays one argument.
     */
    private String jvmOptions = "-Xmx512m -Djava.ext.dirs=\"\" -Djava.class.path=\""
        + FileUtils.getFixedPath("").getAbsoluteFile() + "\"";

    private String startClass = "nz.co.zalnoren.hmsonline.startup.BootStrap";
    private String startMethod = "start";
    private String startParameters = "";

    private String stopClass = "nz.co.zalnoren.hmsonline.startup.BootStrap";
    private String stopMethod = "stop";
    private String stopParameters = "";

    private String outLogFile = null;
    private String errLogFile = null;

    /**
     * Evaluated once per instance, when the object is built.
     */
    private String currentDir = FileUtils.getFixedPath("").getAbsoluteFile().toString();

    /**
     * The log directory is read at construction, so a later change to Environment's log directory
     * does not affect an existing instance.
     */
    public ServiceInstallParameters() {
        this.outLogFile = Environment.getLogDir() + File.separator + "hmsonlineService.txt";
        // Errors share the output log file until setErrLogFile is called; changing the output log
        // later does not move the error log.
        this.errLogFile = this.outLogFile;
    }

    /**
     * @return the installerName
     */
    public String getInstallerName() {
        return this.installerName;
    }

    /**
     * @param installerName
     *        the installerName to set
     */
    public void setInstallerName(String installerName) {
        this.installerName = installerName;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * @param serviceName
     *        the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return the jvmOptions
     */
    public String getJvmOptions() {
        return this.jvmOptions;
    }

    /**
     * @param jvmOptions
     *        the jvmOptions to set
     */
    public void setJvmOptions(String jvmOptions) {
        // A null or empty value is ignored and the previous options are kept; the other setters
        // accept null.
        if ((jvmOptions != null) && (jvmOptions.length() > 0)) {
            this.jvmOptions = jvmOptions;
        }
    }

    /**
     * @return the startClass
     */
    public String getStartClass() {
        return this.startClass;
    }

    /**
     * @param startClass
     *        the startClass to set
     */
    public void setStartClass(String startClass) {
        this.startClass = startClass;
    }

    /**
     * @return the startMethod
     */
    public String getStartMethod() {
        return this.startMethod;
    }

    /**
     * @param startMethod
     *        the startMethod to set
     */
    public void setStartMethod(String startMethod) {
        this.startMethod = startMethod;
    }

    /**
     * @return the startParameters
     */
    public String getStartParameters() {
        return this.startParameters;
    }

    /**
     * @param startParameters
     *        the startParameters to set
     */
    public void setStartParameters(String startParameters) {
        this.startParameters = startParameters;
    }

    /**
     * @return the stopClass
     */
    public String getStopClass() {
        return this.stopClass;
    }

    /**
     * @param stopClass
     *        the stopClass to set
     */
    public void setStopClass(String stopClass) {
        this.stopClass = stopClass;
    }

    /**
     * @return the stopMethod
     */
    public String getStopMethod() {
        return this.stopMethod;
    }

    /**
     * @param stopMethod
     *        the stopMethod to set
     */
    public void setStopMethod(String stopMethod) {
        this.stopMethod = stopMethod;
    }

    /**
     * @return the stopParameters
     */
    public String getStopParameters() {
        return this.stopParameters;
    }

    /**
     * @param stopParameters
     *        the stopParameters to set
     */
    public void setStopParameters(String stopParameters) {
        this.stopParameters = stopParameters;
    }

    /**
     * @return the outLogFile
     */
    public String getOutLogFile() {
        return this.outLogFile;
    }

    /**
     * @param outLogFile
     *        the outLogFile to set
     */
    public void setOutLogFile(String outLogFile) {
        this.outLogFile = outLogFile;
    }

    /**
     * @return the errLogFile
     */
    public String getErrLogFile() {
        return this.errLogFile;
    }

    /**
     * @param errLogFile
     *        the errLogFile to set
     */
    public void setErrLogFile(String errLogFile) {
        this.errLogFile = errLogFile;
    }

    /**
     * @return the currentDir
     */
    public String getCurrentDir() {
        return this.currentDir;
    }

    /**
     * @param currentDir
     *        the currentDir to set
     */
    public void setCurrentDir(String currentDir) {
        this.currentDir = currentDir;
    }

}
