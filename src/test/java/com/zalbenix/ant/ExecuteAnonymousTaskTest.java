package com.zalbenix.ant;

import static com.zalbenix.soap.StandIn.PASSWORD;
import static com.zalbenix.soap.StandIn.USERNAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalbenix.soap.StandIn;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteAnonymousTaskTest {
    private static StandIn standIn;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StringBuilder logged = new StringBuilder();

    @BeforeClass
    public static void startStandIn() throws IOException {
        standIn = new StandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    /** The task as Ant sets it up, over a fileset of the folder's *.apex files. */
    private ExecuteAnonymousTask task(String username, String password) {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger() {
            @Override
            protected void printMessage(String message, PrintStream stream, int priority) {
                logged.append(message).append('\n');
            }
        };
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);

        ExecuteAnonymousTask task = new ExecuteAnonymousTask();
        task.setProject(project);
        task.setUsername(username);
        task.setPassword(password);
        task.setLoginUrl(standIn.url);
        task.setInstanceUrl(standIn.url);
        FileSet fileSet = new FileSet();
        fileSet.setProject(project);
        fileSet.setDir(folder.getRoot());
        fileSet.setIncludes("*.apex");
        task.addFileset(fileSet);
        return task;
    }

    private void script(String name, String apex) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), apex.getBytes("UTF-8"));
    }

    private String failure(ExecuteAnonymousTask task) {
        try {
            task.execute();
            fail("no BuildException");
        }
        catch (BuildException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void runsEachScriptInOrder() throws IOException {
        script("1-first.apex", "System.debug('first');");
        script("2-second.apex", "System.debug('second');");
        task(USERNAME, PASSWORD).execute();
        assertTrue(logged.toString(), logged.toString().matches(
                "(?s).*Ran script: 1-first\\.apex\n.*Ran script: 2-second\\.apex\n.*"));
    }

    @Test
    public void stopsAtTheFirstFailingScript() throws IOException {
        script("1-fails.apex", "System.assert(false);");
        script("2-never.apex", "System.debug('never');");
        assertEquals("Failed to execute anonymous apex script: 1-fails.apex", failure(task(USERNAME, PASSWORD)));
        assertFalse(logged.toString().contains("Ran script"));
    }

    @Test
    public void failsOnBlankAttributeAndWrongPassword() throws IOException {
        script("script.apex", "System.debug('x');");
        assertEquals("Attribute username is required", failure(task(" ", PASSWORD)));
        assertEquals("Login failed for user " + USERNAME, failure(task(USERNAME, "wrong")));
    }

    @Test
    public void emptyFilesetDoesNotLogIn() {
        task(USERNAME, PASSWORD).execute();
        assertTrue(logged.toString().contains("Task has no scripts to run"));
        assertFalse(logged.toString().contains("Logging into"));
    }
}
