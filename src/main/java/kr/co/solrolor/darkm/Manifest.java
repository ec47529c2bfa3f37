/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant, nested in the same way as
 * Android's Manifest.permission.
 */
package kr.co.solrolor.darkm;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="kr.co.solrolor.darkm.permission.C2D_MESSAGE";
    }
}
