package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

/**
 * A type model - the base defnition of an asset, operation or payload type.
 *
 * @param <C> the context class
 * @param <T> this
 */
public interface TypeModel<C, T extends TypeModel<C, T>> {

    /**
     * @return the type of object
     */
    String getType();

    /**
     * Visit the parameters of this model.
     *
     * @param runtimeContext the run time {@link AssetContext}
     * @param visitor        the visitor
     * @throws LisaException if an error occurs during visiting.
     */
    void visitParameters(AssetContext runtimeContext, TypeModelVisitor visitor) throws LisaException;

    /**
     * @return a deep clone of the model
     */
    T deepClone();

    /**
     * Evaluate the model.
     *
     * @param context          the {@link AssetContext}
     * @param testExec         the {@link TestExec}
     * @param progressCallback the {@link ProgressCallback}
     * @throws LisaException if something goes wrong
     */
    void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * @param context the {@link AssetContext}
     * @param element an {@link Element} from which to populate the model
     * @throws LisaException if an error occurs
     */
    void readFromXml(AssetContext context, Element element) throws LisaException;

    /**
     * Write model to XML
     *
     * @param context the {@link AssetContext}
     * @param ps      a {@link PrintWriter} to output the xml
     */
    void writeToXml(AssetContext context, PrintWriter ps);

}
