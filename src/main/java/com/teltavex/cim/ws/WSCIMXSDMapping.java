/*
 * Builds a W3C XML Schema for one CIM class and writes it to disk as "<className>.xsd" in the
 * output directory. The constructor does all the work: for a CIMClass it creates a namespace-aware
 * DOM document, fills it through createXSD and then serializes it through writeFile. createXSD
 * adds one global element per property (mapProperty) and an _INPUT/_OUTPUT element pair per method
 * (mapMethod, which calls mapParameter). It then adds a class complex type whose sequence refers
 * back to the property elements. Each property, parameter and return value element passes through
 * addRestrictions, which turns CIM length, value and ValueMap qualifiers into an inline XSD
 * restriction. The output directory and the prefix-to-namespace properties are set once in the
 * constructor and only read afterwards.
 */
package com.teltavex.cim.ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMElement;
import javax.cim.CIMMethod;
import javax.cim.CIMParameter;
import javax.cim.CIMQualifiedElementInterface;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance handles one CIM element and does its generation inside the constructor, so callers
 * never call a separate generate step.
 */
public class WSCIMXSDMapping {

    /**
     * Directory that writeFile joins with File.separator and the file name. It is used exactly as
     * given, with no check that the directory exists.
     */
    private final String mOutdir;
    /**
     * Maps a class-name prefix (the text before the first underscore) to a namespace base string.
     * createXSD reads it only for prefixes other than CIM and PRS.
     */
    private final Properties mProps;
    /**
     * Suffixes appended to a method name to name its global input and output wrapper elements, for
     * example "Reset_INPUT".
     */
    private static final String _INPUT = "_INPUT";
    private static final String _OUTPUT = "_OUTPUT";
    /**
     * Qualifier names looked up on classes, properties, methods and parameters to decide
     * restrictions, occurrence counts and nillability.
     */
    private static final String QUALIFIER_VALUEMAP = "ValueMap";
    private static final String UNBOUNDED = "unbounded";
    private static final String COMPLEXTYPE = "complexType";
    private static final String NAME = "name";
    private static final String SEQUENCE = "sequence";
    private static final String TYPE = "type";
    /**
     * Suffix of the class complex type name. The top-level class element points at
     * "class:<Name>_Type".
     */
    private static final String _TYPE = "_Type";
    private static final String NILLABLE = "nillable";
    private static final String MINOCCURS = "minOccurs";
    private static final String MAXOCCURS = "maxOccurs";
    private static final String CIM_BASE64BINARY = "cimBase64Binary";
    private static final String CIM_ANY_SIMPLE_TYPE = "cimAnySimpleType";
    private static final String SIMPLETYPE = "simpleType";
    private static final String UNION = "union";
    private static final String ENUMERATION = "enumeration";
    private static final String MININCLUSIVE = "minInclusive";
    private static final String MAXINCLUSIVE = "maxInclusive";
    private static final String QUALIFIER_MINVALUE = "MinValue";
    private static final String QUALIFIER_MAXVALUE = "MaxValue";
    private static final String RESTRICTION = "restriction";
    private static final String SIMPLECONTENT = "simpleContent";
    private static final String QUALIFIER_MINLEN = "MinLen";
    private static final String QUALIFIER_MAXLEN = "MaxLen";
    private static final String MINLENGTH = "minLength";
    private static final String MAXLENGTH = "maxLength";
    private static final String VALUE = "value";
    private static final String NAMESPACE = "namespace";
    private static final String PROCESSCONTENTS = "processContents";
    private static final String LAX = "lax";
    private static final String COLON = ":";
    private static final String RETURNVALUE = "ReturnValue";
    private static final String QUALIFIER_REQUIRED = "Required";
    private static final String QUALIFIER_EMBEDDEDOBJECT = "EmbeddedObject";
    private static final String QUALIFIER_EMBEDDEDINSTANCE = "EmbeddedInstance";
    private static final String QUALIFIER_OCTETSTRING = "OctetString";
    private static final String QUALIFIER_IN = "IN";
    private static final String QUALIFIER_OUT = "OUT";
    private static final String CIM_HEX_BINARY = "cimHexBinary";
    private static final String ELEMENT = "element";
    private static final String BASE = "base";
    /**
     * Range marker inside ValueMap entries: "N..M" is a closed range, "..M" and "N.." are open at
     * one end, and a bare ".." stands for every value not otherwise listed.
     */
    private static final String DOTDOT = "..";

    /**
     * Write the wscim Document out to a file
     * @param aDocument The document to write out to file.
     * @param aFilename The name of the file minus the extension.
     * @throws Exception If can't write out file.
     */
    public void writeFile(Document aDocument, String aFilename) throws Exception{

        // Serializes the DOM through an identity Transformer, so the element tree built by
        // createXSD is written as is, with indentation only.
        final TransformerFactory tf = TransformerFactory.newInstance();
        final Transformer t = tf.newTransformer();

        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        // This extension key sets the indentation width to four spaces on transformers that honour
        // it. INDENT alone does not fix a width.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // For example, an output directory "out" and class "CIM_Foo" give out/CIM_Foo.xsd with the
        // platform separator. An existing file at that path is overwritten by FileOutputStream.
        final String xmlFullFileName = mOutdir + File.separator + aFilename + ".xsd";
        final DOMSource source = new DOMSource(aDocument);
        // try-with-resources closes the writer, and with it the file stream, even when transform
        // throws. The writer encodes in UTF-8 regardless of the platform default.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(xmlFullFileName), "utf-8")) {
            final StreamResult result = new StreamResult(writer);

            t.transform(source, result);
        }
    }
    
    /**
     * Every failure, from parser configuration, transformation or file I/O, propagates as
     * Exception from the constructor.
     */
    public WSCIMXSDMapping(final CIMElement aCimElement, final String aOutdir, final Properties aProperties) throws Exception{
        mProps = aProperties;
        mOutdir = aOutdir;
        
        // Any other kind of CIMElement is silently ignored, so no file is produced and the object
        // is still constructed.
        if (aCimElement instanceof CIMClass) {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness matters because every node is created with createElementNS under
            // the xs namespace.
            dbf.setNamespaceAware(true);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document wsdlXsdDoc = db.newDocument();
            
            // The document must be fully built before writeFile runs, since the transformer writes
            // only what is present at that moment.
            createXSD((CIMClass) aCimElement, wsdlXsdDoc);
            
            writeFile(wsdlXsdDoc, aCimElement.getName());
        }
    }

    /**
     * Adds an inline anonymous type to xsFieldElement when the element carries any of MinLen,
     * MaxLen, MinValue, MaxValue or ValueMap. The shape is complexType, then simpleContent, then a
     * restriction holding facets, then either enumerations or a union, and finally anyAttribute.
     */
    private void addRestrictions(CIMQualifiedElementInterface element, int aDataType, Document aDoc, Element xsFieldElement) {
        // The casts assume the qualifier values have these Java classes. A value of another class
        // throws ClassCastException, and a missing qualifier gives null.
        final UnsignedInteger32 minLen = (UnsignedInteger32) element.getQualifierValue(QUALIFIER_MINLEN);
        final UnsignedInteger32 maxLen = (UnsignedInteger32) element.getQualifierValue(QUALIFIER_MAXLEN);
        final Long minValue = (Long) element.getQualifierValue(QUALIFIER_MINVALUE);
        final Long maxValue = (Long) element.getQualifierValue(QUALIFIER_MAXVALUE);
        final String[] valueMap = (String[]) element.getQualifierValue(QUALIFIER_VALUEMAP);

        // With none of the five qualifiers present, the element keeps the plain type attribute set
        // by its caller.
        if(maxLen == null && minLen == null && valueMap == null && 
           minValue == null && maxValue == null) {
            return;
        }
        
        // The type attribute is removed because an XSD element with an inline anonymous type
        // cannot also name a type.
        xsFieldElement.removeAttribute(TYPE);
        
        Element xsComplexType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:complexType");
        xsFieldElement.appendChild(xsComplexType);
        
        Element xsSimpleContent = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleContent");
        xsComplexType.appendChild(xsSimpleContent);
        
        // One pass over the ValueMap. Any entry containing ".." makes the restriction a union, and
        // an exact ".." entry also requires the complement ("gap") computation below.
        boolean isUnion = false;
        boolean isUnbounded = false;
        if(valueMap != null){
            for(String vm : valueMap){
                if(vm.contains(DOTDOT)){
                    isUnion = true;
                    if(vm.equals(DOTDOT)){
                        isUnbounded = true;
                    }
                }
            }
        }
           
        Element xsRestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
        // The restriction base is chosen in this order: OctetString on uint8 gives base64 binary,
        // OctetString on string gives hex binary, a ranged ValueMap gives the any-simple type, and
        // otherwise the mapped CIM type is used. OctetString on any other type leaves base unset.
        if(element.hasQualifierValue(QUALIFIER_OCTETSTRING, true)){
            if(aDataType == CIMDataType.UINT8){
                xsRestriction.setAttribute(BASE, "cim:" + CIM_BASE64BINARY);
            }
            else if(aDataType == CIMDataType.STRING){
                xsRestriction.setAttribute(BASE, "cim:" + CIM_HEX_BINARY);
            }
        }
        else if(isUnion){
            xsRestriction.setAttribute(BASE, "cim:" + CIM_ANY_SIMPLE_TYPE);
        }
        else{
            xsRestriction.setAttribute(BASE, WSCIMDataType.getType(aDataType));
        }
        xsSimpleContent.appendChild(xsRestriction);   
        
        // The facets are emitted in a fixed order: maxLength, maxInclusive, minLength,
        // minInclusive. Each appears only when its qualifier is present.
        if(maxLen != null){
            Element xsMaxLength = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxLength"); 
            xsMaxLength.setAttribute(VALUE, maxLen.toString()); 
            xsRestriction.appendChild(xsMaxLength);
        }
        
        if(maxValue != null){
            Element xsMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive"); 
            xsMaxInclusive.setAttribute(VALUE, maxValue.toString()); 
            xsRestriction.appendChild(xsMaxInclusive);
        }
        
        if(minLen != null){
            Element xsMinLength= aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minLength"); 
            xsMinLength.setAttribute(VALUE, minLen.toString()); 
            xsRestriction.appendChild(xsMinLength);
        }
        
        if(minValue != null){
            Element xsMinInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minInclusive"); 
            xsMinInclusive.setAttribute(VALUE, minValue.toString()); 
            xsRestriction.appendChild(xsMinInclusive);
        }
        
        // Without a ValueMap, only facets apply, so anyAttribute closes the restriction and the
        // method returns. It also returns here, and never reaches the block at the end, when only
        // length or value qualifiers are present.
        if(valueMap == null){
            Element xsAnyAttribute = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:anyAttribute");
            xsAnyAttribute.setAttribute(NAMESPACE, "##any");
            xsAnyAttribute.setAttribute(PROCESSCONTENTS, LAX);
            xsRestriction.appendChild(xsAnyAttribute);
            
            return;
        }
        
        // The ranged case nests a simpleType inside the restriction. That simpleType holds a union
        // of one member type per ValueMap entry.
        if(isUnion){
            Element xsSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
            xsRestriction.appendChild(xsSimpleType);
            
            Element xsUnion = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:union");
            
            // For a bare ".." entry, the values not covered by the other entries are computed as a
            // separate union of gap types. The ranges map sends a range start to its end, and the
            // ranges list collects every range start and single value.
            if(isUnbounded){
                HashMap<BigInteger,BigInteger> map = new HashMap<BigInteger,BigInteger>();
                ArrayList<BigInteger> ranges = new ArrayList<BigInteger>();
                for(int i=0; i < valueMap.length; i++){
                    if(!valueMap[i].equals(DOTDOT)){
                        // For "..M", the start is the lowest value of the data type, so "..10" on
                        // uint8 maps 0 to 10.
                        if(valueMap[i].startsWith(DOTDOT)){
                            BigInteger min = getMinValue(aDataType);
                            map.put(min, getValuemapInteger(valueMap[i].substring(2)));
                            ranges.add(min);
                        }
                        else if(valueMap[i].endsWith(DOTDOT)){
                            BigInteger range = getValuemapInteger(valueMap[i].substring(0, valueMap[i].indexOf(DOTDOT)));
                            map.put(range, BigInteger.valueOf(0));
                            ranges.add(range);
                        }
                        else if(valueMap[i].contains(DOTDOT)){
                            BigInteger max = getValuemapInteger(valueMap[i].substring(valueMap[i].indexOf(DOTDOT)+2));
                            BigInteger min = getValuemapInteger(valueMap[i].substring(0, valueMap[i].indexOf(DOTDOT)));
                            map.put(min, max);     
                            ranges.add(min);
                        }
                        else {
                            ranges.add(getValuemapInteger(valueMap[i]));                 
                        }
                    }
                }
                BigInteger[] rl = ranges.toArray(new BigInteger[ranges.size()]);
                // The ValueMap can list entries in any order. Sorting makes each step compare a
                // start only with the next higher start.
                Arrays.sort(rl);
                
                //create a unbounded sorted list
                for(int j=0; j < rl.length; j++){
                    Element xsUSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                    Element xsURestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                    xsURestriction.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));

                    //last value: add the gap after it unless the valuemap ends with an open range
                    if(j == rl.length-1){
                        // When the last ValueMap entry is "N..", the covered values already reach
                        // the top of the type, so nothing is added above the last start.
                        if(valueMap[valueMap.length-1].endsWith(DOTDOT) && !valueMap[valueMap.length-1].equals(DOTDOT)){
                            //only value and valuemap starts unbounded: add the gap below it
                            if(j == 0 && DOTDOT.equals(valueMap[0])){
                                // A gap of exactly one value below the start is written as an
                                // enumeration of the type minimum. For example, on uint8 with a
                                // single start 1, the gap is the enumeration 0.
                                if(rl[j].compareTo(getMinValue(aDataType).add(BigInteger.valueOf(1))) == 0){
                                    Element xsMinEnum = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:enumeration");
                                    xsMinEnum.setAttribute(VALUE, getMinValue(aDataType).toString());
                                    xsURestriction.appendChild(xsMinEnum);
                                    xsUSimpleType.appendChild(xsURestriction);
                                    xsUnion.appendChild(xsUSimpleType);
                                    xsUSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                                    xsURestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                                    xsURestriction.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));
                                }
                                else {
                                    // A wider gap is written with maxInclusive of the start minus
                                    // one, bounded below by the base type itself. For example, a
                                    // start of 5 gives maxInclusive 4. Fresh simpleType and
                                    // restriction nodes are then created, so the finished gap is
                                    // not modified again.
                                    BigInteger mInclusive = rl[j].subtract(BigInteger.valueOf(1));
                                    Element xsMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive");
                                    xsMaxInclusive.setAttribute(VALUE, mInclusive.toString());
                                    xsURestriction.appendChild(xsMaxInclusive);
                                    xsUSimpleType.appendChild(xsURestriction);
                                    xsUnion.appendChild(xsUSimpleType);
                                    xsUSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                                    xsURestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                                    xsURestriction.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));
                                }
                            }
                            break;
                        }
                        // The end of the covered values is the mapped range end when the last
                        // start opens a range, otherwise the start itself.
                        BigInteger mValue = rl[rl.length-1];
                        if(map.get(mValue) != null) {
                            mValue = map.get(mValue);
                        }
                        // If that end is already the type maximum, nothing lies above it and no
                        // open gap is added. For example, an end of 255 on uint8 adds none.
                        if(mValue.compareTo(getMaxValue(aDataType)) != 0){
                            //minInclusive the max of unbounded range
                            BigInteger mInclusive = mValue.add(BigInteger.valueOf(1));
                            Element xsURMinInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minInclusive");
                            xsURMinInclusive.setAttribute(VALUE, mInclusive.toString());
                            xsURestriction.appendChild(xsURMinInclusive);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);
                        }
                        break;
                    }
                    // On the first step, values below the smallest start form a gap, unless the
                    // first ValueMap entry is "..M", which already reaches down to the type
                    // minimum.
                    if((j == 0 && rl[j].compareTo(getMinValue(aDataType)) != 0 && !valueMap[0].startsWith(DOTDOT)) || 
                            (j == 0 && rl[j].compareTo(getMinValue(aDataType)) != 0 && valueMap[0].equals(DOTDOT))){
                        //max of first range if the min value in the element isn't the first value
                        if(rl[j].compareTo(getMinValue(aDataType).add(BigInteger.valueOf(1))) == 0){
                            Element xsMinEnum = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:enumeration");
                            xsMinEnum.setAttribute(VALUE, getMinValue(aDataType).toString());
                            xsURestriction.appendChild(xsMinEnum);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);
                            xsUSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                            xsURestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                            xsURestriction.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));
                        }
                        else {
                            BigInteger mInclusive = rl[j].subtract(BigInteger.valueOf(1));
                            Element xsMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive");
                            xsMaxInclusive.setAttribute(VALUE, mInclusive.toString());
                            xsURestriction.appendChild(xsMaxInclusive);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);
                            xsUSimpleType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                            xsURestriction = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                            xsURestriction.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));
                        }
                    }

                    //if there is no map for range add gap to union or if range end isn't one less than next value
                    if(map.get(rl[j]) != null){
                        BigInteger rangeEnd = map.get(rl[j]);
                        if(rl.length > j+1 && rangeEnd.compareTo(rl[j+1].subtract(BigInteger.valueOf(1))) != 0){
                            BigInteger addRangeFirst = rangeEnd.add(BigInteger.valueOf(1));
                            BigInteger addRangeSecond = rl[j+1].subtract(BigInteger.valueOf(1));
                            Element xsURMinInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minInclusive");
                            xsURMinInclusive.setAttribute(VALUE, addRangeFirst.toString());
                            xsURestriction.appendChild(xsURMinInclusive);
                            Element xsURMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive");
                            xsURMaxInclusive.setAttribute(VALUE, addRangeSecond.toString());
                            xsURestriction.appendChild(xsURMaxInclusive);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);
                        }
                    } else if(rl[j].compareTo(rl[j+1].subtract(BigInteger.valueOf(1))) != 0){
                        // When the values are exactly two apart, only one value is missing, for
                        // example 1 and 3 leave 2, so an enumeration replaces a min/max pair.
                        if(rl[j+1].subtract(rl[j]).compareTo(BigInteger.valueOf(2)) == 0){
                            //range difference of 2 add enemeration
                            Element xsEnumeration = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:enumeration");
                            xsEnumeration.setAttribute(VALUE, rl[j].add(BigInteger.valueOf(1)).toString());
                            xsURestriction.appendChild(xsEnumeration);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);

                        }
                        else {
                            //add range between gap
                            BigInteger addRangeFirst = rl[j].add(BigInteger.valueOf(1));
                            BigInteger addRangeSecond = rl[j+1].subtract(BigInteger.valueOf(1));
                            Element xsURMinInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minInclusive");
                            xsURMinInclusive.setAttribute(VALUE, addRangeFirst.toString());
                            xsURestriction.appendChild(xsURMinInclusive);
                            Element xsURMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive");
                            xsURMaxInclusive.setAttribute(VALUE, addRangeSecond.toString());
                            xsURestriction.appendChild(xsURMaxInclusive);
                            xsUSimpleType.appendChild(xsURestriction);
                            xsUnion.appendChild(xsUSimpleType);
                        }
                    }
                }
            }
            
            // This second union lists what the ValueMap itself allows. It is the one actually
            // placed in the document, inside the simpleType that was appended to the restriction.
            Element xsValueUnion = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:union");
            xsSimpleType.appendChild(xsValueUnion);
            
            //create union of values
            for(int i=0; i < valueMap.length; i++){
                Element xsSimpleType4 = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:simpleType");
                xsValueUnion.appendChild(xsSimpleType4);
                
                Element xsRestriction2 = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:restriction");
                xsRestriction2.setAttribute(BASE, WSCIMDataType.getXSType(aDataType));
                
                // A bare ".." entry gets no restriction of its own. Its simpleType is given the
                // gap union at the end of this iteration instead.
                if(!valueMap[i].equals(DOTDOT)){
                    xsSimpleType4.appendChild(xsRestriction2);
                }
                
                //if there no range add enum
                if(!valueMap[i].contains(DOTDOT)){
                    // Consecutive single values are collected into one restriction as multiple
                    // enumerations. For example, "0","1" before "3..5" become one member type with
                    // enumerations 0 and 1. i stops on the last single value of the run, and the
                    // for loop then moves past it.
                    while(!valueMap[i].contains(DOTDOT)){
                        Element xsEnumeration = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:enumeration");
                        xsEnumeration.setAttribute(VALUE, valueMap[i]);                       
                        xsRestriction2.appendChild(xsEnumeration);
                        // The look-ahead stops at the end of the array or at the next entry
                        // containing "..", so ranges always start their own member type.
                        if((valueMap.length > i+1) && (!valueMap[i+1].contains(DOTDOT))){
                            i++;
                        }
                        else{
                            break;
                        }
                    }
                }else {
                    //if the range has a start add it as minInclusive
                    if(!valueMap[i].startsWith(DOTDOT)){
                            Element xsITMinInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:minInclusive");
                            xsITMinInclusive.setAttribute(VALUE, getValuemapInteger(valueMap[i].substring(0, valueMap[i].indexOf(DOTDOT))).toString());
                            xsRestriction2.appendChild(xsITMinInclusive);
                    }
                    //if range end doesn't end with double dot then add that value
                    if(!valueMap[i].endsWith(DOTDOT)){
                        Element xsITMaxInclusive = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:maxInclusive");
                        xsITMaxInclusive.setAttribute(VALUE, getValuemapInteger(valueMap[i].substring(valueMap[i].indexOf(DOTDOT)+2)).toString());
                        xsRestriction2.appendChild(xsITMaxInclusive);
                    }
                    //if unbounded add the unbound in a union
                    if(valueMap[i].equals(DOTDOT)){
                        xsSimpleType4.appendChild(xsUnion);
                    }
                }
            }
        }
        else{
            // A ValueMap without ranges becomes a flat list of enumerations directly on the outer
            // restriction, in the order given.
            for(String vm : valueMap){
                Element xsEnumeration = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:enumeration");
                xsEnumeration.setAttribute(VALUE, vm);                       
                xsRestriction.appendChild(xsEnumeration);
            }
        }    
        // anyAttribute is appended last so that it follows all facets and enumerations inside the
        // restriction.
        Element xsAnyAttribute = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:anyAttribute");
        xsAnyAttribute.setAttribute(NAMESPACE, "##any");
        xsAnyAttribute.setAttribute(PROCESSCONTENTS, LAX);
        xsRestriction.appendChild(xsAnyAttribute);
    }
    
    /**
     * Replaces the mapped type with xs:anyType when EmbeddedObject is true or an EmbeddedInstance
     * qualifier is present with any value. Otherwise it returns the type unchanged.
     */
    private String checkType(CIMQualifiedElementInterface aQualify, String aType){
        String type = aType;
        if(aQualify.hasQualifierValue(QUALIFIER_EMBEDDEDOBJECT, true) ||
                aQualify.hasQualifier(QUALIFIER_EMBEDDEDINSTANCE)) {
            type = "xs:anyType";
        }
        return type;
    }
    
    /**
     * Fills aDocument with the complete schema. It must run on an empty document, since it appends
     * the root-level comment and the schema element.
     */
    private void createXSD(CIMClass aCimClass, Document aDocument){
        final String className = aCimClass.getName();
        String prefix = "CIM";
        String namespace = WSCIMNamespaceConstants.getNamespace("class");

        //get namespace by passed in className
        //if cant use default
        try {
            // The prefix is the text before the first underscore, for example "XYZ" in "XYZ_Disk".
            // With no underscore, indexOf returns -1, substring throws, and the catch keeps the
            // default namespace.
            prefix = className.substring(0, className.indexOf('_'));
            // The CIM and PRS prefixes always use the default class namespace. Other prefixes use
            // the mapped value only when the properties contain that key.
            if(!prefix.equalsIgnoreCase("CIM") 
                    && !prefix.equalsIgnoreCase("PRS")) {
                if(mProps.containsKey(prefix)){
                    namespace = mProps.getProperty(prefix);
                }
            }
        } catch (Exception e) {
            //use default namespace
        }
        
        // Write the class XSD
        Comment comment = aDocument.createComment("Generated by Sample Vendor Co. SDKPro 3");
        // The comment is appended before the schema element, so it appears ahead of the document's
        // root element.
        aDocument.appendChild(comment);
        Element schema = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:schema");
        // The namespace base is joined directly to the class name with no separator, so a
        // configured base must supply its own trailing separator.
        schema.setAttribute("targetNamespace", namespace + aCimClass.getName());
        schema.setAttribute("xmlns:class", namespace + aCimClass.getName());
        schema.setAttribute("xmlns:cim", WSCIMNamespaceConstants.getNamespace("cim"));
        schema.setAttribute("xmlns:xs", WSCIMNamespaceConstants.getNamespace("xs"));
        schema.setAttribute("elementFormDefault", "qualified");
        aDocument.appendChild(schema);
        
        // Imports the shared common schema, which the "cim:" prefixed types used in restrictions
        // come from.
        Element xsimport = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:import");
        xsimport.setAttribute(NAMESPACE, "http://schemas.dmtf.org/wbem/wscim/1/common");
        xsimport.setAttribute("schemaLocation", "http://schemas.dmtf.org/wbem/wscim/1/common.xsd");
        schema.appendChild(xsimport);
        
        //****************** BEGIN HANDLE PROPERTIES AND METHODS ************************
        final CIMClassProperty[] properties = aCimClass.getProperties();
        // Each property becomes a global element, so the class sequence below can point at it with
        // a ref.
        for(final CIMClassProperty property : properties) {
            mapProperty(property, schema, aDocument);
        }
        
        // Methods are added after properties, and each one contributes its own _INPUT and _OUTPUT
        // global elements.
        final CIMMethod<?>[] methods = aCimClass.getMethods();
        for(final CIMMethod<?> method : methods) {
            mapMethod(method, schema, aDocument);
        }
        
        // The top-level element named after the class is typed by the complex type declared just
        // below it.
        Element element = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
        element.setAttribute(NAME, aCimClass.getName());
        element.setAttribute(TYPE, "class:" + aCimClass.getName() + _TYPE);
        schema.appendChild(element);
        
        Element complexType = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:complexType");
        complexType.setAttribute(NAME, aCimClass.getName() + _TYPE);
        schema.appendChild(complexType);
        
        final Element sequence = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:sequence");
        complexType.appendChild(sequence);
        
        // Sorting happens after the global elements were written. The declarations keep
        // getProperties order, while the sequence uses the array's natural order.
        Arrays.sort(properties);
        for(final CIMClassProperty property : properties) {
            Element propertyElement = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
            propertyElement.setAttribute("ref", "class:" + property.getName());
            
            // An array property, or a property that is neither a key nor Required, may be absent.
            // This uses the same condition as nillable in mapProperty.
            if(property.getDataType().isArray() || (!property.isKey() && !property.hasQualifierValue(QUALIFIER_REQUIRED, true))){
                propertyElement.setAttribute(MINOCCURS, "0");
            }
            if(property.getDataType().isArray()){
                final int size = property.getDataType().getSize();
                // For arrays, a declared size of 0 means no fixed size and maps to "unbounded". A
                // size of 4 gives maxOccurs "4".
                final String sizeText = (size == 0) ? UNBOUNDED : Integer.toString(size);
                propertyElement.setAttribute(MAXOCCURS, sizeText);
            }
            
            sequence.appendChild(propertyElement);
        }
        
        // Elements from other namespaces may follow the properties, any number of times, with lax
        // validation.
        Element xsAny = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:any"); 
        xsAny.setAttribute(NAMESPACE, "##other");
        xsAny.setAttribute(PROCESSCONTENTS, LAX);
        xsAny.setAttribute(MINOCCURS, "0");
        xsAny.setAttribute(MAXOCCURS, UNBOUNDED);
        
        sequence.appendChild(xsAny);
        
        // The anyAttribute goes on the complexType after the sequence, allowing attributes from
        // any namespace.
        Element xsAnyAttribute = aDocument.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:anyAttribute"); 
        xsAnyAttribute.setAttribute(NAMESPACE, "##any");
        xsAnyAttribute.setAttribute(PROCESSCONTENTS, LAX);
        complexType.appendChild(xsAnyAttribute);
        //****************** END HANDLE PROPERTIES AND METHODS **************************
    }
    
    /**
     * Parses a ValueMap number as hex when it has a "0x" prefix and as decimal otherwise. For
     * example, "0x1F" gives 31 and "12" gives 12. An uppercase "0X" or non-numeric text throws
     * NumberFormatException.
     */
    private BigInteger getValuemapInteger(final String aValue){
        String s = aValue;
        int b = 10;
        if(s.startsWith("0x")){
            s = s.substring(2);
            b = 16;
        }
        return new BigInteger(s, b);
    }
    
    /**
     * Map the CIMMethod into the XSD document
     * @param aMethod The CIMMethod to map into the XSD.
     * @param aParent The parent element
     * @param aDoc The XSD document to write to
     */
    public void mapMethod(CIMMethod<?> aMethod, Element aParent, Document aDoc) {
        
        // The input element always gets a complexType, which is empty when the method has no
        // parameters.
        Element inputElement = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
        final String methodName = aMethod.getName();
        inputElement.setAttribute(NAME, methodName + _INPUT);
        aParent.appendChild(inputElement);

        Element inputComplexType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:complexType");
        inputElement.appendChild(inputComplexType);

        final CIMParameter<?>[] parameters = aMethod.getParameters();
        
        // The sequence is added whenever parameters exist, even if none of them is IN, so it can
        // end up empty.
        if(parameters.length > 0){
            Element inputSequence = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:sequence");
            inputComplexType.appendChild(inputSequence);

            for(CIMParameter<?> parameter : parameters){
                // Only parameters whose IN qualifier is true are included. A parameter that is
                // both IN and OUT appears in both wrappers.
                if(parameter.hasQualifierValue(QUALIFIER_IN, true)){
                    mapParameter(parameter, inputSequence, aDoc);
                }
            }
        }

        // The output element always has a sequence, because ReturnValue is always added to it.
        Element outputElement = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
        outputElement.setAttribute(NAME, methodName + _OUTPUT);
        aParent.appendChild(outputElement);

        Element outputComplexType = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:complexType");
        outputElement.appendChild(outputComplexType);

        Element outputSequence = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:sequence");
        outputComplexType.appendChild(outputSequence);

        // OUT parameters come before ReturnValue, in the order given by getParameters.
        for(CIMParameter<?> parameter : aMethod.getParameters()){
            if(parameter.hasQualifierValue(QUALIFIER_OUT, true)){
                mapParameter(parameter, outputSequence, aDoc);
            }
        }

        //Return Value
        Element returnElement = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
        // The return value is always nillable, whatever the method's qualifiers.
        returnElement.setAttribute(NAME, RETURNVALUE);
        
        // The type comes from the method's return data type, and checkType is not applied to it.
        final String type = WSCIMDataType.getType(aMethod.getDataType().getType());
        returnElement.setAttribute(TYPE, type);
        returnElement.setAttribute(NILLABLE, "true");
        outputSequence.appendChild(returnElement);
        
        // Restrictions come from the method's own qualifiers, so a ValueMap on the method shapes
        // ReturnValue and replaces its type attribute.
        addRestrictions(aMethod, aMethod.getDataType().getType(), aDoc, returnElement);
    }
    
    /**
     * Map the parameter in to the CIMMethod element
     * @param aParameter The CIMParameter to be mapped
     * @param aParent The parent element
     * @param aDoc The XSD document
     */
    public void mapParameter(CIMParameter<?> aParameter, Element aParent, Document aDoc){
        final String name = aParameter.getName();
		// Embedded object and instance parameters become xs:anyType through checkType before any
		// restriction is added.
		final String type = checkType(aParameter, WSCIMDataType.getType(aParameter.getDataType().getType()));
		
		Element element = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");
        element.setAttribute(NAME, name);
        element.setAttribute(TYPE, type);
        // Parameters are nillable unless Required is true. Key status plays no part here, unlike
        // for properties.
        if(!aParameter.hasQualifierValue(QUALIFIER_REQUIRED, true)){
            element.setAttribute(NILLABLE, "true");
        }
        aParent.appendChild(element);
        
        // Runs last, because it may remove the type attribute that was just set and nest an inline
        // type under the element.
        addRestrictions(aParameter, aParameter.getDataType().getType(), aDoc, element);
    }

    /**
     * Declares one property as a global element typed from its CIM data type. Embedded objects
     * become xs:anyType, and qualifiers may add restrictions.
     */
    private void mapProperty(final CIMClassProperty<?> property, final Element aParent, final Document aDoc) {
    	Element propertyElement = aDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("xs"), "xs:element");

    	int baseType = property.getDataType().getType();
    	String type = checkType(property, WSCIMDataType.getType(baseType));
    	
    	propertyElement.setAttribute(NAME, property.getName());
    	propertyElement.setAttribute(TYPE, type);
    	aParent.appendChild(propertyElement);

    	// Arrays, and properties that are neither keys nor Required, are nillable. This matches
    	// the minOccurs rule in the class sequence.
    	if(property.getDataType().isArray() || (!property.isKey() && !property.hasQualifierValue(QUALIFIER_REQUIRED, true))){
    		propertyElement.setAttribute(NILLABLE, "true");
    	}
    	
    	// The raw data type is passed on, so the restriction base and the ValueMap bounds use the
    	// CIM type rather than the checked xs type.
    	addRestrictions(property, property.getDataType().getType(), aDoc, propertyElement);
    }
    
    /**
     * Gives the lowest value of each integer CIM type for the ValueMap gap computation. Unsigned
     * and non-integer types yield 0.
     */
    private BigInteger getMinValue(int dataType){
        BigInteger min = BigInteger.valueOf(0);
        switch (dataType) {
        case CIMDataType.UINT8:
            min = BigInteger.valueOf(0);
            break;
        case CIMDataType.SINT8:
            min = BigInteger.valueOf(Byte.MIN_VALUE);
            break;
        case CIMDataType.UINT16:
            min = BigInteger.valueOf(0);
            break;
        case CIMDataType.SINT16:
            min = BigInteger.valueOf(Short.MIN_VALUE);
            break;
        case CIMDataType.UINT32:
            min = BigInteger.valueOf(0);
            break;
        case CIMDataType.SINT32:
            min = BigInteger.valueOf(Integer.MIN_VALUE);
            break;
        case CIMDataType.UINT64:
            min = UnsignedInteger64.MIN_VALUE;
            break;
        case CIMDataType.SINT64:
            min = BigInteger.valueOf(Long.MIN_VALUE);
            break;
        default:
            min = BigInteger.valueOf(0);
            break;
        }
        return min;
    }
    
    /**
     * Gives the highest value of each integer CIM type, used to decide whether an open gap exists
     * above the last ValueMap entry. Non-integer types yield 0.
     */
    private BigInteger getMaxValue(int dataType){
        BigInteger max = BigInteger.valueOf(0);
        switch (dataType) {
        case CIMDataType.UINT8:
            max = BigInteger.valueOf(255);
            break;
        case CIMDataType.SINT8:
            max = BigInteger.valueOf(Byte.MAX_VALUE);
            break;
        case CIMDataType.UINT16:
            max = BigInteger.valueOf(65535);
            break;
        case CIMDataType.SINT16:
            max = BigInteger.valueOf(Short.MAX_VALUE);
            break;
        case CIMDataType.UINT32:
            // This is 2^32 - 1, the largest uint32 value. It needs a long literal because it
            // exceeds Integer.MAX_VALUE.
            max = BigInteger.valueOf(4294967295L);
            break;
        case CIMDataType.SINT32:
            max = BigInteger.valueOf(Integer.MAX_VALUE);
            break;
        case CIMDataType.UINT64:
            max = UnsignedInteger64.MAX_VALUE;
            break;
        case CIMDataType.SINT64:
            max = BigInteger.valueOf(Long.MAX_VALUE);
            break;
        default:
            max = BigInteger.valueOf(0);
            break;
        }
        return max;
    }
}
