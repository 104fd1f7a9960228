package com.norsavia.models.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.DoubleRange;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.regression.NonLinearRegression;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The logic behind the buttons of the model editor's dialogs, on a regression model of y = a + b. */
class ModelEditorDialogsTest {

    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    File dir;

    private File csv(String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    /** A Linear regression of y on a and b in [-20, 20], solved on rows of y = a + b. */
    private static NonLinearRegression regression() throws Exception {
        NonLinearRegression model = new NonLinearRegression();
        model.setName("sum");
        model.initialize(new String[]{"a", "b"}, new String[]{"y"}, new double[]{-20, -20}, new double[]{20, 20},
                new double[]{-40}, new double[]{40}, null);
        CountDownLatch solved = new CountDownLatch(1);
        // All five rows satisfy y = a + b exactly; solve runs asynchronously and the latch waits
        // for its callback.
        model.solve(new double[][]{{10, 0, 10}, {0, 10, 10}, {-10, 5, -5}, {5, -10, -5}, {10, 10, 20}}, e -> solved.countDown());
        assertTrue(solved.await(30, TimeUnit.SECONDS));
        return model;
    }

    /** The first button or menu item with this text in the component or below it, or null. */
    private static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        // A JMenu keeps its items in its popup, not among its components, so getMenuComponents is
        // needed to reach menu items.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            AbstractButton found = button(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Purge data: blank lines are skipped; an earlier row within the percent of a later kept row is dropped, the rest is written raw. */
    @Test
    void purgeWritesKeptRows() throws Exception {
        // Rows 10,0 and 10.5,0 differ by 0.5 in a, 1.25% of its span of 40, so the earlier row
        // goes; -5 and 15 are far from every other row.
        File in = csv("data.csv", "a,b,y", "10,0,1", "", "10.5,0,2", "-5,0,3", "15,0,4");
        File out = new File(dir, "cleaned_data.csv");
        int[] counts = PurgeSimilarDataDialog.purgeFile(regression(), in, out, 5);
        // Four data rows are read once the blank line is skipped, and three are written.
        assertArrayEquals(new int[]{4, 3}, counts);
        // Rows are written as read, so the kept y values are the file's own, not the model's.
        assertEquals(List.of("a,b,y", "10.5,0,2", "-5,0,3", "15,0,4"), Files.readAllLines(out.toPath()));
    }

    /** DCC: predicted moves of the model are compared with the actual moves of y, per dead band. */
    @Test
    void dccComputesPerDeadband() throws Exception {
        // actual y moves +10, +10, -10, +1; predicted (about a + b) moves +10, -10, -10, +1
        File data = csv("dcc.csv", "a,b,y", "0,0,0", "10,0,10", "0,0,20", "-10,0,10", "-9,0,11");
        double[][] dcc = DirectionalChangeCorrelationDialog.calculate(regression(),
                data.getAbsolutePath(), DirectionalChangeCorrelationDialog.parseDeadbands("0, 5, 50"), null);
        // At dead band 0 all four moves count and three agree in direction: 75.0.
        assertEquals(75.0, dcc[0][0]);
        // Dead band 5 drops the +1 move, leaving two agreements out of three, rounded to one
        // decimal as 66.7.
        assertEquals(66.7, dcc[0][1]);
        // Nothing moves by more than 50, so 0 out of 0 gives NaN.
        assertTrue(Double.isNaN(dcc[0][2]));
    }

    /** New model / reconfigure I/O: ranges come from the CSV; a text column is refused. */
    @Test
    void newModelReadsRangesFromCsv() throws Exception {
        File data = csv("io.csv", "a,t", "1,x", "3,y", "2,z");
        // Min and max come from the column values whatever their row order: 1 and 3 from rows
        // holding 1, 3 and 2.
        DoubleRange[] r = NewModelDialog.readRanges(data, new String[]{"a"});
        assertEquals(1, r[0].getMin());
        assertEquals(3, r[0].getMax());
        // Column t holds text, so no range can be read from it.
        assertThrows(Exception.class, () -> NewModelDialog.readRanges(data, new String[]{"t"}));
    }

    /** Test model: the typed values are consulted; a value that is not a number names its input. */
    @Test
    void modelTestConsults() throws Exception {
        NonLinearRegression model = regression();
        // The leading blank in " 3.5" is accepted; the fit gives about 2 + 3.5 = 5.5.
        assertEquals(5.5, ModelTestDialog.consult(model, new Object[]{"2", " 3.5"})[0], 0.1);
        Exception ex = assertThrows(Exception.class, () -> ModelTestDialog.consult(model, new Object[]{"2", "abc"}));
        // The error message ends with the name of the input whose value failed to parse, here b.
        assertTrue(ex.getMessage().endsWith("b"));
    }

    /** Correlation: the Pearson correlation of each input with each output of the CSV. */
    @Test
    void correlationTableCorrelatesEachInputWithEachOutput() throws Exception {
        // y = 2a exactly, giving +1 for a; b = 5 - a, giving -1 for b against y.
        File data = csv("corr.csv", "a,b,y", "1,4,2", "2,3,4", "3,2,6", "4,1,8");
        CorrelationTableFrame frame = new CorrelationTableFrame(new String[]{"a", "b"}, new String[]{"y"}, data.getPath());
        frame.calcThread.join();
        SwingUtilities.invokeAndWait(() -> { });
        // The table sits at index 1 of the content pane, so a change to the frame's layout breaks
        // this lookup.
        JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(1)).getViewport().getView();
        // Column 0 holds the input names, so the first output is in column 1.
        assertEquals("y", table.getColumnName(1));
        assertEquals(1.0, (Double) table.getValueAt(0, 1), 1e-9);
        assertEquals(-1.0, (Double) table.getValueAt(1, 1), 1e-9);
        frame.dispose();
    }

    /** Actual vs predicted: each CSV row is consulted; the error is the RMSE over the output range. */
    @Test
    void actualVsPredictedGivesRmseOverOutputRange() throws Exception {
        NonLinearRegression model = regression();
        double[][] rows = {{1, 2, 3}, {4, 0, 6}, {-2, 2, 1}};
        File data = csv("ap.csv", "a,b,y", "1,2,3", "4,0,6", "-2,2,1");
        ActualVsPredictedDialog dialog = new ActualVsPredictedDialog(model, data);
        dialog.calculate();
        dialog.runThread.join();
        double sum = 0;
        for (double[] row : rows) {
            double d = model.consult(new double[]{row[0], row[1]}, null)[0] - row[2];
            sum += d * d;
        }
        // The output range [-40, 40] spans 80; the expected value uses the model's own answers, so
        // the fit error does not matter.
        assertEquals(Math.sqrt(sum / rows.length) / 80, dialog.rmse[0], 1e-12);
        dialog.dispose();
    }

    /** Edit > Reconfigure I/O List, answered Yes and OK, reconfigures the model and marks it changed. */
    @Test
    @Timeout(60)
    void reconfigureIOMarksModelChanged() throws Exception {
        NonLinearRegression model = regression();
        // Cleared here, and building the frame must not set it again, so only the reconfigure can
        // mark it changed.
        model.setModelChanged(false);
        ModelEditorFrame frame = new ModelEditorFrame(model);
        assertFalse(model.isModelChanged());
        // Clicking the menu item opens modal dialogs and blocks the event thread inside
        // invokeAndWait, so a second thread has to answer them: first Yes, then OK.
        Thread answers = new Thread(() -> {
            for (String text : new String[]{"Yes", LocaleData.getMessage("ok")}) {
                AbstractButton found = null;
                while (found == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the helper; the 60-second test timeout bounds a dialog
                        // that never appears.
                        return;
                    }
                    for (Window w : Window.getWindows()) {
                        // Only the first showing dialog with a matching button is kept.
                        found = found == null && w instanceof Dialog && w.isShowing() ? button(w, text) : found;
                    }
                }
                // The click is queued on the event thread, where Swing components must be used.
                SwingUtilities.invokeLater(found::doClick);
            }
        });
        answers.start();
        SwingUtilities.invokeAndWait(() -> ((JMenuItem) button(frame.getJMenuBar(), LocaleData.getMessage("reconfigureiolist"))).doClick());
        answers.join();
        assertTrue(model.isModelChanged());
        assertArrayEquals(new String[]{"a", "b"}, model.getInputNames());
        frame.dispose();
    }

    /** Network structure panel: every setting loaded into the fields is written back by commitChanges. */
    @Test
    void modelConfigPanelCommitsLoadedSettings() {
        ModelConfig config = new ModelConfig();
        // The values differ between paired settings, so a field written back into the wrong
        // setting makes an assert fail.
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
