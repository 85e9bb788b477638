/*
 * Tests the data set connector end to end. Each test writes CSV files to a temporary folder,
 * deploys them through DataSetExample into an embedded Teiid server and runs SQL on the published
 * tables. The server is stopped after each test, and the rows helper drops the label row that
 * query puts first.
 */
package com.brirenex.dataset.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset.DataSetTeiidConnectorImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.teiid.runtime.EmbeddedServer;

public class DataSetTeiidConnectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EmbeddedServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each argument is a data set name, a newline, then the CSV lines. The name becomes both the
     * file name and the model name, so its table is NAME.MyTable.
     */
    private void deploy(String... nameThenLines) throws Exception {
        Map<String, File> dataSets = new LinkedHashMap<String, File>();
        for (String dataSet : nameThenLines) {
            String[] lines = dataSet.split("\n");
            File file = folder.newFile(lines[0] + ".csv");
            Files.write(file.toPath(), Arrays.asList(lines).subList(1, lines.length), StandardCharsets.UTF_8);
            dataSets.put(lines[0], file);
        }
        server = DataSetExample.deploy(dataSets);
    }

    private List<List<Object>> rows(String sql) throws Exception {
        List<List<Object>> rows = DataSetExample.query(server, sql);
        return rows.subList(1, rows.size());
    }

    @Test
    public void sqlOnThePublishedTableReturnsTheDataSetRows() throws Exception {
        // Dan's age is empty, so COUNT(*) is 4 but COUNT(age) is 3. The filter keeps Ada 36 and
        // Cleo 41, shown with age + 1 in descending order: CLEO 42, then ADA 37.
        deploy("people\nname,age:java.lang.Integer\nAda,36\nBert,28\nCleo,41\nDan,");
        assertEquals(Arrays.asList(Arrays.asList("CLEO", 42), Arrays.asList("ADA", 37)),
                rows("SELECT UPPER(name), age + 1 FROM people.MyTable WHERE age > 30 ORDER BY age DESC"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(4, 3)), rows("SELECT COUNT(*), COUNT(age) FROM people.MyTable"));
    }

    @Test
    public void twoDataSetsDeployedTogetherEachAnswerWithTheirOwnRows() throws Exception {
        deploy("cities\nname\nOslo\nLima", "rivers\nname\nNile");
        assertEquals(Arrays.asList(Arrays.asList("Lima"), Arrays.asList("Oslo")), rows("SELECT name FROM cities.MyTable ORDER BY name"));
        assertEquals(Arrays.asList(Arrays.asList("Nile")), rows("SELECT name FROM rivers.MyTable"));
    }

    @Test
    public void dateColumnKeepsItsTimeOfDay() throws Exception {
        // The date column keeps hours, so only Ada at 13:45 is after noon, and the value comes
        // back as a Timestamp.
        deploy("visits\nwho,at:java.util.Date\nAda,2024-05-06 13:45:10\nBert,2024-05-06 08:00:00");
        assertEquals(Arrays.asList(Arrays.asList("Ada", Timestamp.valueOf("2024-05-06 13:45:10"))),
                rows("SELECT who, at FROM visits.MyTable WHERE at > {ts '2024-05-06 12:00:00'}"));
    }

    @Test
    public void columnOfUnknownClassStopsTheDeployment() throws Exception {
        try {
            // The file has no data rows, so CsvDataSet never loads the class; the failure must
            // come from the deployment itself, and its message must name the class.
            deploy("broken\nname:no.such.Type");
            fail("deployed a column of an unknown class");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("no.such.Type"));
        }
    }

    @Test
    public void translatorFactoryIsCreatedOnce() throws Exception {
        DataSetTeiidConnectorImpl connector = new DataSetTeiidConnectorImpl();
        // The same factory object must be returned on every call.
        assertSame(connector.getTranslatorFactory(), connector.getTranslatorFactory());
    }
}
