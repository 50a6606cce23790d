/*
 * Abstract t1.b_2 subtype whose parameters TagVerifierFactory compares with each entry's output
 * prefix.
 */
package app.crypto;

public abstract class MacKeyParams extends t1.b_2 {
    public abstract h2.a_2 getParameters();
    public abstract MacKeyFormat getOutputFormat();
}
