<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the messages.xml of Migrate2XML into <java file="CLASS.java" package="PACKAGE"> elements
     holding the source of each message class (read by XML2Text). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:template match="/message-list">
<classes>
<xsl:apply-templates select="messages"/>
</classes>
</xsl:template>

<xsl:template match="messages">
<java file="{@file}.java" package="{@package}">package <xsl:value-of select="@package"/>;

import com.sap.security.core.server.util0.IDMessage;

public class <xsl:value-of select="@file"/> extends IDMessage {

	public static final String BUNDLE = <xsl:value-of select="@file"/>.class.getName();
	public static final String PREFIX_IN_BUNDLE = "_destinations";
	public static final String PREFIX_IN_OUTPUT = "_destinations";
<xsl:for-each select="message">
	public static final <xsl:value-of select="@jtype"/> ID<xsl:value-of select="@id"/>_<xsl:value-of select="@name"/> = new <xsl:value-of select="@jtype"/>("<xsl:value-of select="@id"/>", "<xsl:value-of select="text"/>", <xsl:value-of select="../@file"/>.class);
</xsl:for-each>
	public <xsl:value-of select="@file"/>(BaseMsg id, Object[] obj) {
		super(id, obj, BUNDLE, PREFIX_IN_OUTPUT, PREFIX_IN_BUNDLE);
	}
}
</java>
</xsl:template>

</xsl:stylesheet>
