/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnolor.tpd.master.r3partner;

class R3PartnerCacheDirectoryClosure
{
}
