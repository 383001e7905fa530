/*
 * Tests the XML binding layer: a Mapping is loaded from XML and checked against real classes, and
 * a Person graph is marshalled into a DOM document and unmarshalled back field by field. Further
 * tests cover the mapping loader's name matching and error text, the setter check, and how an
 * ElementGroup chooses between candidate fields. Person and Address are the bound bean classes;
 * the mapping resource and the inline mapping strings refer to them by class name.
 */
package com.sap.security.core.server.xmlbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.mapping.ElementDescriptor;
import com.sap.security.core.server.xmlbind.mapping.ElementGroup;
import com.sap.security.core.server.xmlbind.mapping.FieldDescriptor;
import com.sap.security.core.server.xmlbind.mapping.Mapping;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Job J8: a Mapping built from XML, objects marshalled to DOM and unmarshalled back, and the
 * consistency check of the mapping.
 */
public class XMLBindingTest {

    /**
     * Target namespace shared by the mapping resource and the inline mappings, so lookups and
     * root-element checks can compare against it.
     */
    private static final String NS = "urn:test:person";

    @Test
    public void mappingFromXmlMarshalAndUnmarshal() throws Exception {
        Mapping mapping;
        try (InputStream in = getClass().getResourceAsStream("/xmlbind/person-mapping.xml")) {
            mapping = new Mapping(in);
        }
        // Resolves the mapping's class and accessor names through the test's class loader before
        // any object is bound, so a broken resource fails here rather than during marshalling.
        mapping.checkConsistency(getClass().getClassLoader(), null);

        Person person = new Person();
        // The angle brackets must be escaped on output and restored on input for the later
        // equality check to hold.
        person.setName("Ada <Lovelace>");
        person.setAge(36);
        person.setActive(true);
        // Exact Date equality after the round trip requires the millisecond value to survive, not
        // just the day.
        person.setBorn(new Date(1_000_000_000_000L));
        person.addAddress(new Address("London", "12 St James's Square"));
        person.addAddress(new Address("Marylebone", "Dorset Street"));
        person.setExtra(new Address("Ockham", "Ockham Park"));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // marshal builds the root in the given empty document and installs it as the document
        // element, which the next assertion checks.
        Element root = new XMLMarshaller(mapping).marshal(person, doc);
        assertSame(root, doc.getDocumentElement());
        assertEquals(NS, root.getNamespaceURI());
        assertEquals("person", root.getLocalName());

        Person back = (Person) new XMLUnmarshaller(mapping).unmarshal(root);
        assertEquals("Ada <Lovelace>", back.getName());
        assertEquals(36, back.getAge());
        assertTrue(back.isActive());
        assertEquals(person.getBorn(), back.getBorn());
        // Both addresses must return in insertion order, so index 1 holds the second one added.
        assertEquals(2, back.addresses.size());
        assertEquals("Marylebone", ((Address) back.addresses.get(1)).getCity());
        assertEquals("Dorset Street", ((Address) back.addresses.get(1)).getStreet());
        // the anyType child comes back through its xsi:type
        Address extra = (Address) back.getExtra();
        assertEquals("Ockham", extra.getCity());
        assertEquals("Ockham Park", extra.getStreet());
    }

    /**
     * The mapping loader matches its elements on the local name, with or without a namespace
     * prefix, and names an element it does not know.
     */
    @Test
    public void mappingLoaderMatchesLocalNames() throws Exception {
        // Every mapping element carries the m: prefix; the lookup below succeeds only if the
        // loader matches on local names.
        String prefixed = "<m:Mapping xmlns:m='urn:mapping'>"
                + "<m:DefaultContext NamespacePrefix='t' NamespaceURI='" + NS + "'/>"
                + "<m:Element LocalName='address' ClassName='" + Address.class.getName() + "'>"
                + "<m:Content ClassName='java.lang.String' GetterMethod='getStreet' SetterMethod='setStreet' ParameterClassName='java.lang.String'/>"
                + "</m:Element></m:Mapping>";
        Mapping mapping = new Mapping(new ByteArrayInputStream(prefixed.getBytes("UTF-8")));
        assertNotNull(mapping.findElementDescriptorByName(NS, "address"));
        assertEquals(NS, mapping.getNamespaceURI());

        String unknown = "<Mapping>\n<Elements LocalName='x'/></Mapping>";
        try {
            new Mapping(new ByteArrayInputStream(unknown.getBytes("UTF-8")));
            fail("unknown element accepted");
        } catch (XMLBindConfigException e) {
            // The nested non-localized message carries both the line position and the offending
            // element name checked below.
            String text = e.getNestedNonLocalizedMessage();
            assertTrue(text, text.contains("Line 2"));
            assertTrue(text, text.contains("Unexpected element Elements found"));
        }
    }

    /**
     * The consistency check rejects a mapping whose setter does not exist in the class.
     */
    @Test
    public void consistencyCheckRejectsMissingSetter() throws Exception {
        // Names setTown, which Address lacks; parsing succeeds and only the consistency check must
        // fail.
        String xml = "<Mapping><DefaultContext NamespacePrefix='t' NamespaceURI='" + NS + "'/>"
                + "<Element LocalName='address' ClassName='" + Address.class.getName() + "'>"
                + "<Attribute LocalName='city' ClassName='java.lang.String' GetterMethod='getCity' SetterMethod='setTown' ParameterClassName='java.lang.String'/>"
                + "</Element></Mapping>";
        Mapping mapping = new Mapping(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        try {
            mapping.checkConsistency(getClass().getClassLoader(), null);
            fail("missing setter accepted");
        } catch (XMLBindConfigException e) {
            // The whole message is compared, including the setter signature, the class name and
            // the final period.
            assertEquals("Unable to find setter method setTown(java.lang.String) in class "
                    + Address.class.getName() + ".", e.getMessage());
        }
    }

    /**
     * An element group picks the most specific field for a class, also when its superclass's
     * field was added after it.
     */
    @Test
    public void elementGroupPicksMostSpecificField() throws Exception {
        // A fresh Mapping serves only to create descriptors; neither descriptor is registered in a
        // loaded mapping.
        ElementDescriptor parent = new Mapping().newElementDescriptor();
        ElementGroup group = new ElementGroup();
        FieldDescriptor address = parent.newFieldDescriptor();
        address.setClassName(Address.class.getName());
        group.addElement(address);
        // Object also matches Address, so the group holds two candidates and must prefer the
        // subclass field.
        FieldDescriptor object = parent.newFieldDescriptor();
        object.setClassName("java.lang.Object");
        group.addElement(object);
        assertSame(address, group.findBestMatchingForClassName(Address.class.getName(), getClass().getClassLoader()));
    }

    public static class Person {
        private String name;
        private int age;
        private boolean active;
        private Date born;
        /**
         * Package-private so the test can index the list directly, since Person itself exposes
         * only an Iterator and an adder.
         */
        List addresses = new ArrayList();
        /**
         * Declared as Object so the mapping binds it as an untyped child, restored through its
         * xsi:type.
         */
        private Object extra;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public Date getBorn() { return born; }
        public void setBorn(Date born) { this.born = born; }
        public Iterator getAddresses() { return addresses.iterator(); }
        public void addAddress(Address address) { addresses.add(address); }
        public Object getExtra() { return extra; }
        public void setExtra(Object extra) { this.extra = extra; }
    }

    public static class Address {
        private String city;
        private String street;

        public Address() { }
        /**
         * Convenience constructor for the tests; the public no-argument constructor above is kept
         * beside it.
         */
        Address(String city, String street) { this.city = city; this.street = street; }
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public String getStreet() { return street; }
        public void setStreet(String street) { this.street = street; }
    }
}
