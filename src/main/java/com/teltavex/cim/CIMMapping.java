/*
 * The back end that a MOF compiler drives to map the classes and instances it compiles into
 * another form, and that reads documents of that form back into CIM objects.
 */
package com.teltavex.cim;

import javax.cim.CIMElement;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * interface to cim mapping
 */
public interface CIMMapping {

    /**
     * Starts a mapping run whose files are written under dir.
     */
    void initialize(String dir);

    /**
     * Ends the mapping run.
     */
    void close();

    /**
     * Chooses the output format.
     */
    void setFormat(String format);

    /**
     * Sets a named option of the mapping, such as the namespace URI of a schema prefix.
     */
    void setProperty(String name, String value);

    void produceMappedElement(CIMElement element) throws Exception;

    void produceMappedInstance(CIMInstance instance) throws Exception;

    CIMInstance getCIMInstance(Object input) throws WBEMException;

    CIMObjectPath getCIMObjectPath(Object input);

    CIMElement getCIMElement(Object input);
}
