/*
 * Tests the two Ant tasks by parsing an in-memory build file into an Ant Project. The keystore
 * directory is a fresh temporary folder, set as a system property before each test and cleared
 * after it. One test loads the keystore properties, checks that a user property is not
 * overwritten, then validates. The other edits the stored key algorithm and expects validation to
 * fail with a BuildException.
 */
package com.brirenex.jasperserver.ant;

import com.brirenex.jasperserver.crypto.CryptoUtil;
import com.brirenex.jasperserver.crypto.KeystoreManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AntTasksTest {

    /**
     * The load target defines the keystore properties and echoes one of them; the validate target,
     * the default, runs the keystore check.
     */
    private static final String BUILD_FILE = "<project name='keystore' default='validate'>\n"
            + "  <taskdef name='loadKeystoreProperties' classname='com.brirenex.jasperserver.ant.LoadKeyStoreProperties'/>\n"
            + "  <taskdef name='validateKeystore' classname='com.brirenex.jasperserver.ant.ValidateKeystoreTask'/>\n"
            + "  <target name='load'><loadKeystoreProperties/><echo>${buildSecret.keyalias}</echo></target>\n"
            + "  <target name='validate'><validateKeystore/></target>\n"
            + "</project>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void locateKeystoreInTempFolder() {
        System.setProperty(CryptoUtil.PROP_KS, folder.getRoot().getPath());
    }

    @After
    public void clearSettings() {
        System.clearProperty(CryptoUtil.PROP_KS);
    }

    /**
     * Arguments come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     * User properties are set before init and configureProject, and Ant tasks cannot overwrite
     * user properties, so these values win.
     */
    private Project project(String... userProperties) throws Exception {
        File buildFile = folder.newFile("build.xml");
        Files.write(buildFile.toPath(), BUILD_FILE.getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        for (int i = 0; i < userProperties.length; i += 2) {
            project.setUserProperty(userProperties[i], userProperties[i + 1]);
        }
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        return project;
    }

    // K1, K2
    @Test
    public void buildLoadsTheKeystorePropertiesAndValidatesTheKeystore() throws Exception {
        Project project = project("build.key.algo", "set by the user");
        project.executeTarget("load");
        assertEquals("buildSecret", project.getProperty("buildSecret.keyalias"));
        // build.key.size comes from the properties the task loaded, not from the user.
        assertEquals("128", project.getProperty("build.key.size"));
        assertEquals("set by the user", project.getProperty("build.key.algo"));
        project.executeTarget("validate");
    }

    @Test
    public void tamperedKeyConfigurationFailsTheBuild() throws Exception {
        Path properties = new KeystoreManager().getPropertiesPath();
        String text = new String(Files.readAllBytes(properties), StandardCharsets.ISO_8859_1);
        // Swaps the stored AES algorithm for DES. The file is read and written as ISO-8859-1, the
        // encoding of properties files.
        Files.write(properties, text.replaceFirst("build\\.key\\.algo\\s*=\\s*AES", "build.key.algo = DES")
                .getBytes(StandardCharsets.ISO_8859_1));
        try {
            project().executeTarget("validate");
            fail("a tampered keystore passed validation");
        } catch (BuildException expected) {
            assertEquals("Validation failed", expected.getMessage());
        }
    }
}
