package com.norsavia.models.ui;

import com.norsavia.models.AbstractModel;

import org.apache.logging.log4j.Logger;

/** Test model whose single output is the sum of its inputs. */
class SumModel extends AbstractModel {

    SumModel(String[] inputs, double min, double max) {
        initialize(inputs, new String[]{"y"}, fill(inputs.length, min), fill(inputs.length, max),
                new double[]{min}, new double[]{max}, null);
        setName("sum");
    }

    private static double[] fill(int n, double v) {
        double[] a = new double[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    @Override
    public double[] consult(double[] inputs, Logger logger) {
        double sum = 0;
        for (double x : inputs) {
            sum += x;
        }
        return new double[]{sum};
    }

    @Override
    public AbstractModelEditor getModelEditor() {
        return null;
    }
}
