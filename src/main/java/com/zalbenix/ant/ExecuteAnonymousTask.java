/*
 * Ant task that runs Apex scripts anonymously through SalesforceSoapClient. Ant fills the four
 * connection attributes through the setters and nested filesets through addFileset. execute then
 * checks the attributes, reads every file into memory, logs in once and sends the scripts one by
 * one in fileset and iteration order. All files are read before any network call, so an unreadable
 * file fails the build without a login. The first script that fails stops the build, and the
 * scripts after it are not sent.
 */
package com.zalbenix.ant;

import com.zalbenix.soap.SalesforceSoapClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;

public class ExecuteAnonymousTask extends Task {
    private String username;
    private String password;
    private String loginUrl;
    private String instanceUrl;

    /**
     * Filled only by addFileset. If it stays empty, execute logs and returns without logging in.
     */
    private List<FileSet> fileSets = new ArrayList<>();

    /**
     * Pairs a resource name, used only in log and error messages, with the resource's full UTF-8
     * text.
     */
    private static class ApexScript {
        private final String fileName;
        private final String fileContent;

        private ApexScript(String fileName, String fileContent) {
            this.fileName = fileName;
            this.fileContent = fileContent;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileContent() {
            return fileContent;
        }
    }

    public void addFileset(FileSet fileSet) {
        fileSets.add(fileSet);
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Checks the attributes in a fixed order and reports only the first missing one.
     * StringUtils.isBlank treats null, empty and whitespace-only values as missing.
     */
    private void validate() {
        if (StringUtils.isBlank(getUsername())) {
            throw new BuildException("Attribute username is required");
        }
        else if (StringUtils.isBlank(getPassword())) {
            throw new BuildException("Attribute password is required");
        }
        else if (StringUtils.isBlank(getLoginUrl())) {
            throw new BuildException("Attribute loginUrl is required");
        }
        else if (StringUtils.isBlank(getInstanceUrl())) {
            throw new BuildException("Attribute instanceUrl is required");
        }
    }

    /**
     * Reads each resource fully into a string. Any IOException becomes a BuildException naming the
     * resource, which aborts the whole task.
     */
    private static List<ApexScript> getApexScripts(List<FileSet> fileSets) {
        List<ApexScript> apexScripts = new ArrayList<>();
        for (FileSet fileSet : fileSets) {
            for (Resource res : fileSet) {
                StringWriter sw = new StringWriter();

                try (InputStream in = res.getInputStream()) {
                    IOUtils.copy(in, sw, StandardCharsets.UTF_8);
                    apexScripts.add(new ApexScript(res.getName(), sw.toString()));
                }
                catch (IOException e) {
                    throw new BuildException("Failed to read resource: " + res.getName(), e);
                }
            }
        }

        return apexScripts;
    }

    @Override
    public void execute() {
        validate();

        List<ApexScript> scripts = getApexScripts(fileSets);

        if (scripts.isEmpty()) {
            log("Task has no scripts to run");
            return;
        }

        log("Logging into Salesforce.com...");
        SalesforceSoapClient soap = new SalesforceSoapClient(getLoginUrl(), getInstanceUrl());

        // login returns false rather than throwing on SOAP faults or I/O errors, so this is the
        // only place a login failure reaches Ant.
        if ( !soap.login(getUsername(), getPassword())) {
            throw new BuildException("Login failed for user " + getUsername());
        }

        for (ApexScript script : scripts) {
            // executeAnonymous also returns false when the script fails to compile or throws. The
            // details go to the client's slf4j logger, not to the Ant log.
            if (soap.executeAnonymous( script.getFileContent())) {
                log("Ran script: " + script.getFileName());
            }
            else {
                throw new BuildException("Failed to execute anonymous apex script: " + script.getFileName());
            }
        }
    }
}
