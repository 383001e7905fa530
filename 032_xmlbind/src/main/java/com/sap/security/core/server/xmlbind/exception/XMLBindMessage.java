/*
 * Holds the catalogue of error messages for the XML binding code, each a public constant that
 * pairs a four-digit ID with a default English text. In every constant the digit in the Msg type
 * name equals the number of {n} placeholders in its text, so Msg0 takes no arguments and Msg4
 * takes four. The constants are built during static initialisation, and they share the cached
 * Class value in xmlBindMessageClass. The constructor wraps one of these constants and its
 * argument array, and adds this class's bundle name and prefixes before handing everything to
 * IDMessage.
 */
package com.sap.security.core.server.xmlbind.exception;

import com.sap.security.core.server.util0.IDMessage;

public class XMLBindMessage extends IDMessage
{
    /**
     * Fixed so that serialized message objects stay readable across builds of this class, because
     * Java would otherwise compute an ID from the class's structure.
     */
    static final long serialVersionUID = -3820470175839053975L;

    /**
     * Caches this class's own Class object for the static initialisers below. It has no
     * initializer of its own, so it starts as null. The first constant that is evaluated (BUNDLE)
     * loads the class and stores it here, and every later constant then finds it non-null and
     * reuses it.
     */
    static Class xmlBindMessageClass;

    /**
     * Uses the fully qualified name of this class as the bundle name given to IDMessage. Because
     * this initializer runs before any of the message constants, it is the one that fills
     * xmlBindMessageClass. Class.forName on a class that is still being initialised by the same
     * thread returns that class, so the lookup does not recurse.
     */
    public static final String BUNDLE = (xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass).getName();
    /**
     * This prefix and PREFIX_IN_OUTPUT hold the same string. Each constructor call passes both to
     * IDMessage, which uses them together with the ID of the wrapped message.
     */
    public static final String PREFIX_IN_BUNDLE = "security.class_xmlbind_";
    public static final String PREFIX_IN_OUTPUT = "security.class_xmlbind_";


    /**
     * Arguments are namespace and name pairs: {0}:{1} is the extending element and {2}:{3} is the
     * element it names as its base, which has no mapping entry.
     */
    public static final Msg4 ID0000_BROKEN_INHERITANCE =
        new Msg4(
            "0000",
            "The element {0}:{1} claims to extend element {2}:{3}, but this type is unknown.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg1 ID0001_CLASS_INSTANTIATION =
        new Msg1(
            "0001",
            "Failed to instantiate an object of type {0} dynamically.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg1 ID0002_DUPLICATE_TYPE =
        new Msg1(
            "0002",
            "Element/type {0} is declared multiple times in the mapping data.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * A Msg0 constant has no placeholders, so it is meant to go with an empty argument array.
     */
    public static final Msg0 ID0003_NO_SAX_PARSER =
        new Msg0(
            "0003",
            "Unable to obtain a SAX parser for mapping data processing.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0004_SAX_PARSER_EXCEPTION =
        new Msg2(
            "0004",
            "The SAX parser has thrown an exception during mapping data processing. Line {0}, Column {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg0 ID0005_NO_MAPPING_ELEMENT_FOUND =
        new Msg0(
            "0005",
            "The mapping data do not contain the \"Mapping\" element.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0006_UNKNOWN_ATTRIBUTE =
        new Msg2(
            "0006",
            "Unexpected attribute {0} found in element {1} of the mapping data.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg1 ID0007_UNKNOWN_ELEMENT =
        new Msg1(
            "0007",
            "Unexpected element {0} found in the mapping data.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * {0} is the class being looked up, and {1} and {2} are two of the mapping elements that match
     * it. Only two of the matches are named, even when more exist.
     */
    public static final Msg3 ID0008_MULTIPLE_MATCHING_ELEMENTS =
        new Msg3(
            "0008",
            "The mapping has multiple matching elements for class type {0}, e.g. {1} and {2}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Unlike ID0000, the elements here are single names, not namespace:name pairs. {2} and {3} are
     * the Java classes behind {0} and {1}.
     */
    public static final Msg4 ID0009_WRONG_INHERITANCE =
        new Msg4(
            "0009",
            "Element {0} pretends to extend element {1}, but the corresponding class {2} is not assignable to class {3}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Arguments go by placeholder index, not by their order in the text. The factory is at index 0
     * and the method at index 1, even though the method is named first. For example, the arguments
     * {"F", "create", "T"} read "Unable to use method create in factory F to create an object of
     * type T".
     */
    public static final Msg3 ID0010_FACTORY_ERROR =
        new Msg3(
            "0010",
            "Unable to use method {1} in factory {0} to create an object of type {2}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg3 ID0011_HANDLER_WRONG_INTERFACE =
        new Msg3(
            "0011",
            "Class {0} is registered as {1} but does not implement interface {2}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg3 ID0012_MISSING_MAPPING_DATA =
        new Msg3(
            "0012",
            "The required information {0} is empty (element {1}, field {2}).",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * The text lists the field types that need no external handler: int, boolean, Date and String.
     * Other types go through an ExternalStringHandler.
     */
    public static final Msg1 ID0013_UNSUPPORTED_TYPE =
        new Msg1(
            "0013",
            "The data type {0} is not supported. Use (int|boolean|Date|String) or an \"ExternalStringHandler\".",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0014_GETTER_METHOD =
        new Msg2(
            "0014",
            "Unable to locate getter method {0} in class {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * As with ID0010, the text order differs from the index order. The class is at index 0, the
     * method name at 1 and its parameter type at 2.
     */
    public static final Msg3 ID0015_SETTER_METHOD =
        new Msg3(
            "0015",
            "Unable to find setter method {1}({2}) in class {0}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Uses the same four-argument layout as ID0039: the parent is given as {0}:{1} and the child
     * as {2}:{3}.
     */
    public static final Msg4 ID0016_CHILD_ELEMENT_WITHOUT_ENTRY =
        new Msg4(
            "0016",
            "Element {0}:{1} has a child element {2}:{3} which has no mapping entry.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * This constant and the two after it have no arguments. Each one names which null input
     * (parent node, element or object) made the marshaller or unmarshaller stop.
     */
    public static final Msg0 ID0017_PARENT_NODE_NULL =
        new Msg0(
            "0017",
            "The XML marshaller has been called with a parent node that is NULL.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg0 ID0018_UNMARSHAL_ELEMENT_NULL =
        new Msg0(
            "0018",
            "The XML unmarshaller has been called with an element that is NULL.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg0 ID0019_OBJECT_NULL =
        new Msg0(
            "0019",
            "The XML marshaller has been called for a NULL object.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg1 ID0020_NO_MAPPING_FOR_CLASS =
        new Msg1(
            "0020",
            "The mapping data do not contain an element to represent class {0}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * The handler exceptions come in marshal and unmarshal pairs. On the marshal side the
     * arguments are the handler class and the object type. On the unmarshal side they are the
     * handler class and either the element as namespace:name (three arguments) or the input string
     * (two arguments).
     */
    public static final Msg2 ID0021_MARSHALLER_OBJECT_HANDLER_EXCEPTION =
        new Msg2(
            "0021",
            "The external object handler in class {0} has thrown an exception when beeing called for an object of type {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg3 ID0022_UNMARSHALLER_OBJECT_HANDLER_EXCEPTION =
        new Msg3(
            "0022",
            "The external object handler in class {0} has thrown an exception when beeing called for element {1}:{2}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0023_MARSHALLER_STRING_HANDLER_EXCEPTION =
        new Msg2(
            "0023",
            "The external string handler in class {0} has thrown an exception when beeing called for an object of type {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0024_UNMARSHALLER_STRING_HANDLER_EXCEPTION =
        new Msg2(
            "0024",
            "The external string handler in class {0} has thrown an exception when beeing called for string {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Raised when a handler asks to be called again at the end of an enclosing element but the
     * marshaller was entered directly at this element. In that case no enclosing element exists
     * where the callback could be made.
     */
    public static final Msg2 ID0025_LATE_CALLBACK_FOR_TOPELEMENT =
        new Msg2(
            "0025",
            "The external object handler {0} has requested end-of-element callback for element {1}, but the XMLMarshaller has not been called for any parent of this element and hence cannot call the method again at the end of the parent element.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Each end-of-element position holds only one callback. {2} names the handler that already
     * holds the position that {0} asked for.
     */
    public static final Msg3 ID0026_LATE_CALLBACK_OCCUPIED =
        new Msg3(
            "0026",
            "The external object handler {0} has requested end-of-element callback for element {1}, but this position is already occupied by handler {2}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * These three DOM messages name what was being added when the DOM implementation threw: an
     * element, a text node or an attribute. The text-node message has only the parent as its
     * argument.
     */
    public static final Msg2 ID0027_DOM_EXCEPTION_ELEMENT =
        new Msg2(
            "0027",
            "The DOM implementation has thrown an exception when adding a new element {0} to the parent {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg1 ID0028_DOM_EXCEPTION_TEXT =
        new Msg1(
            "0028",
            "The DOM implementation has thrown an exception when adding a new text node to the parent {0}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0029_DOM_EXCEPTION_ATTRIBUTE =
        new Msg2(
            "0029",
            "The DOM implementation has thrown an exception when adding a new attribute {0} to element {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Abstract elements may appear only as declared types. When the marshaller's class lookup
     * lands on an abstract element, this message is reported.
     */
    public static final Msg2 ID0030_ABSTRACT_ELEMENT_FOUND =
        new Msg2(
            "0030",
            "The XML marshaller found element {0} to represent class {1}, but this element is abstract and cannot be used.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * The marshaller needs a type name to write into anyType or abstract positions. This message
     * covers a mapping entry that was found but has no type name in the mapping.
     */
    public static final Msg2 ID0031_NO_TYPE_DECLARED =
        new Msg2(
            "0031",
            "The XML marshaller found element {0} to represent class {1} in an \"anyType\" or \"abstract\" element, but this element does not specify its type name in the mapping.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0032_GETTER_METHOD_EXCEPTION =
        new Msg2(
            "0032",
            "Getter method {0} in class {1} has thrown an exception.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0033_SETTER_METHOD_EXCEPTION =
        new Msg2(
            "0033",
            "Setter method {0} in class {1} has thrown an exception.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Again the index order differs from the text: the target type from the mapping is at index 0
     * and the actual object's class is at index 1.
     */
    public static final Msg2 ID0034_STRING_VALUE_CAST =
        new Msg2(
            "0034",
            "The attempt to convert an object of class {1} to the type {0} as specified in the mapping data failed.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0035_UNMARSHAL_UNKNOWN_ELEMENT =
        new Msg2(
            "0035",
            "The XML unmarshaller was called for element {0}:{1}, but the mapping data do not have an entry for this element.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * This message is the unmarshalling side of ID0031. The element needs an xsi:type attribute to
     * choose a concrete mapping.
     */
    public static final Msg2 ID0036_UNMARSHAL_TYPE_REQUIRED =
        new Msg2(
            "0036",
            "The XML unmarshaller found element {0}:{1} which is declared to be abstract or any type, but did not find an \"xsi:type\" attribute in the element.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * {2} is the raw type value as read, still carrying its prefix. ID0038 covers the next step,
     * where the prefix did resolve but the type is not in the mapping.
     */
    public static final Msg3 ID0037_TYPE_WITHOUT_URI =
        new Msg3(
            "0037",
            "When unmarhalling element {0}:{1}, a type declaration {2} was found, but the prefix cannot be resolved to an URI.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg4 ID0038_NO_MAPPING_FOR_TYPE =
        new Msg4(
            "0038",
            "In element {0}:{1}, type {2}:{3} is specified, but the mapping does not have an entry for this type.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg4 ID0039_FIELD_NOT_ALLOWED =
        new Msg4(
            "0039",
            "Element {0}:{1} has a child element {2}:{3} which is not declared in the mapping data.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    public static final Msg2 ID0040_PARSE_ERROR =
        new Msg2(
            "0040",
            "Field value {0} cannot be parsed into an object of type {1}.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * The IsAnyElement flag on a child declaration must agree with the element descriptor it
     * refers to. {0}:{1} is the parent and {2}:{3} is the child.
     */
    public static final Msg4 ID0041_INCONSISTENT_IS_ANY_ELEMENT =
        new Msg4(
            "0041",
            "Element {0}:{1} has a child element {2}:{3} which declares an IsAnyElement status different from the element descriptor representing it.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * At most one child of an element may carry the IsAnyElement indicator. {2} and {3} name the
     * first two children found with it set.
     */
    public static final Msg4 ID0042_DUPLICATE_IS_ANY_ELEMENT =
        new Msg4(
            "0042",
            "Element {0}:{1} specifies at least two childs {2} and {3} which both have the IsAnyElement indicator set.",
            xmlBindMessageClass == null ? (xmlBindMessageClass = loadClass("com.sap.security.core.server.xmlbind.exception.XMLBindMessage")) : xmlBindMessageClass);

    /**
     * Binds one of the constants above to its arguments. The args array should hold as many
     * entries as the constant's Msg digit, in placeholder index order. The bundle name and
     * prefixes are fixed for every message of this class.
     */
    public XMLBindMessage(IDMessage.BaseMsg baseMsg, Object[] args)
    {
        super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    }
    
    /**
     * The static field initialisers call this helper, and they cannot throw checked exceptions. It
     * therefore turns ClassNotFoundException into NoClassDefFoundError, which is an Error and
     * needs no declaration. If the lookup failed during static initialisation, that error would
     * stop the class from loading.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
