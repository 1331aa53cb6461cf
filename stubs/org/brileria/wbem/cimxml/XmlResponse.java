/*
 * Stand-in for the outside class org.brileria.wbem.cimxml.XmlResponse, which can't be had: a plain
 * empty type, only named as a parameter type by WSManagementRequests.getXMLResponse.
 */
package org.brileria.wbem.cimxml;

public class XmlResponse {
}
