package com.norsavia.models.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.DoubleRange;
import com.norsavia.models.neuralnet.ModelConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The logic behind the buttons of the model editor's dialogs. */
class ModelEditorDialogsTest {

    @TempDir
    File dir;

    private File csv(String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    /** Purge data: an earlier row within the percent of a later kept row is dropped, the rest is written raw. */
    @Test
    void purgeWritesKeptRows() throws Exception {
        File in = csv("data.csv", "x,y", "10,1", "10.5,2", "50,3", "90,4");
        File out = new File(dir, "cleaned_data.csv");
        int[] counts = PurgeSimilarDataDialog.purgeFile(new SumModel(new String[]{"x"}, 0, 100), in, out, 5);
        assertArrayEquals(new int[]{4, 3}, counts);
        assertEquals(List.of("x,y", "10.5,2", "50,3", "90,4"), Files.readAllLines(out.toPath()));
    }

    /** DCC: predicted moves of y = a + b are compared with the actual moves of y, per dead band. */
    @Test
    void dccComputesPerDeadband() throws Exception {
        // actual y moves +10, +10, -10, +1; predicted (a+b) moves +10, -10, -10, +1
        File data = csv("dcc.csv", "a,b,y", "0,0,0", "10,0,10", "0,0,20", "-10,0,10", "-9,0,11");
        double[][] dcc = DirectionalChangeCorrelationDialog.calculate(new SumModel(new String[]{"a", "b"}, -50, 50),
                data.getAbsolutePath(), DirectionalChangeCorrelationDialog.parseDeadbands("0, 5, 50"), null);
        assertEquals(75.0, dcc[0][0]);
        assertEquals(66.7, dcc[0][1]);
        assertTrue(Double.isNaN(dcc[0][2]));
    }

    /** New model / reconfigure I/O: ranges come from the CSV; a flat column is widened, a text column refused. */
    @Test
    void newModelReadsRangesFromCsv() throws Exception {
        File data = csv("io.csv", "a,b,c,t", "1,5,0,x", "3,5,0,y", "2,5,0,z");
        DoubleRange[] r = NewModelDialog.readRanges(data, new String[]{"a", "b", "c"});
        assertEquals(1, r[0].getMin());
        assertEquals(3, r[0].getMax());
        assertEquals(4.5, r[1].getMin(), 1e-9);
        assertEquals(5.5, r[1].getMax(), 1e-9);
        assertEquals(-1, r[2].getMin());
        assertEquals(1, r[2].getMax());
        assertThrows(Exception.class, () -> NewModelDialog.readRanges(data, new String[]{"t"}));
    }

    /** Test model: the typed values are consulted; a value that is not a number names its input. */
    @Test
    void modelTestConsults() throws Exception {
        SumModel model = new SumModel(new String[]{"a", "b"}, 0, 10);
        assertEquals(5.5, ModelTestDialog.consult(model, new Object[]{"2", " 3.5"})[0]);
        Exception ex = assertThrows(Exception.class, () -> ModelTestDialog.consult(model, new Object[]{"2", "abc"}));
        assertTrue(ex.getMessage().endsWith("b"));
    }

    /** Network structure panel: every setting loaded into the fields is written back by commitChanges. */
    @Test
    void modelConfigPanelCommitsLoadedSettings() {
        ModelConfig config = new ModelConfig();
        config.setNetworkType(2);
        config.setHiddenLayers(new int[]{12, 8});
        config.setHiddenActFunc(1);
        config.setOutputActFunc(2);
        config.setInputNormType(2);
        config.setOutputNormType(1);
        config.setUseDropout(true);
        config.setInputDropout(10);
        config.setHiddenDropout(20);
        ModelConfigPanel panel = new ModelConfigPanel(config);
        assertTrue(panel.commitChanges());
        ModelConfig c = panel.getModelConfig();
        assertEquals(2, c.getNetworkType());
        assertArrayEquals(new int[]{12, 8}, c.getHiddenLayers());
        assertEquals(1, c.getHiddenActFunc());
        assertEquals(2, c.getOutputActFunc());
        assertEquals(2, c.getInputNormType());
        assertEquals(1, c.getOutputNormType());
        assertTrue(c.isUseDropout());
        assertEquals(10, c.getInputDropout());
        assertEquals(20, c.getHiddenDropout());
    }
}
