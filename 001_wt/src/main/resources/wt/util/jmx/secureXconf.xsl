<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copies a declaration file (xconf), replacing the value of each declaration whose name is secured
  with the "value" parameter. "nameList" holds the secured names as "_name1_|_name2_|...": regular
  expressions of which this stylesheet understands the escaped dot ("\.") and a leading ".*"
  (any prefix).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" media-type="text/xml" encoding="UTF-8"/>
  <xsl:param name="value" select="'********'"/>
  <xsl:param name="nameList" select="''"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="*[@name]/@value">
    <xsl:variable name="secured">
      <xsl:call-template name="isSecured">
        <xsl:with-param name="name" select="../@name"/>
        <xsl:with-param name="list" select="substring($nameList, 2, string-length($nameList) - 2)"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$secured = 'true'"><xsl:attribute name="value"><xsl:value-of select="$value"/></xsl:attribute></xsl:when>
      <xsl:otherwise><xsl:copy/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="isSecured">
    <xsl:param name="name"/>
    <xsl:param name="list"/>
    <xsl:if test="string-length($list) &gt; 0">
      <xsl:variable name="entry">
        <xsl:choose>
          <xsl:when test="contains($list, '_|_')"><xsl:value-of select="substring-before($list, '_|_')"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="$list"/></xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <xsl:variable name="pattern" select="translate($entry, '\', '')"/>
      <xsl:variable name="rest" select="substring-after($list, '_|_')"/>
      <xsl:choose>
        <xsl:when test="$pattern = $name">true</xsl:when>
        <xsl:when test="starts-with($pattern, '.*') and substring($name, string-length($name) - string-length($pattern) + 3) = substring($pattern, 3)">true</xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="isSecured">
            <xsl:with-param name="name" select="$name"/>
            <xsl:with-param name="list" select="$rest"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
