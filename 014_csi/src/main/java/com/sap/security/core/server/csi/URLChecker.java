package com.sap.security.core.server.csi;

import com.sap.security.core.server.csi.util.RegexMatcher;
import com.sap.security.core.server.csi.util.RegexPattern;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.security.core.server.csi.util.URI;
import com.sap.security.core.server.csi.util.URLDecoder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Provides a checker for HTML and WML URLs.
 */
public final class URLChecker {

    /**
     * The first entry is the initial default protocol.
     */
    private static final String[] URLProtocols = { "http","https",
                             "file", "ftp", "gopher", "mailto", "news", "nntp",
                             "wais" };
    /**
     * This encoding is used whenever no encoding is given, and always by isValid() and
     * isValid(String).
     */
    private static final String defaultEncoding = "UTF-8";
    /**
     * Constant defining the URI object represented by the URL
     */
    private transient volatile URI        _uriObject;
    /**
     * Constant defining the URL being checked for valid or not
     */
    private transient volatile String     _uri;
    /**
     * Constant defining the default protocol to be used
     */
    private transient volatile String     _defaultProtocol   = URLProtocols[0];
    /**
     * Constant defining the list of allowed protocols
     */
    private transient volatile ArrayList  _allowedProtocols  = null;
    /**
     * Constant defining the list of allowed hosts including possiblity of wildcard (?, *)
     */
    private transient volatile ArrayList  _allowedHosts      = null;
    /**
     * Flag for matching hosts based on regex pattern
     */
    private transient volatile boolean    _allowedHostMatch  = false;
    /**
     * Flag for restrictive check
     */
    private transient volatile boolean    _bRestrictEnc      = true;
    /**
     * Flag for ignoring inherited exception
     */
    private transient volatile boolean    _bIgnoreIEx        = true;
    /**
     * Lock object
     */
    private transient volatile Object     _threadLock        = new Object();
    /**
     * Regular expression pattern for black-list of script
     */
    private final static RegexPattern     scriptPattern      = RegexPattern.compile("<"+"\\s*"+"script"+"[^>]*>(.*)<"+"\\s*/"+"script\\s*>"+"|\0",66);
    /**
     * Regular expression pattern along with prescribed flags for black-list
     */
    private  transient volatile RegexPattern _blackPattern      = scriptPattern;
    /**
     * Regular expression pattern along with prescribed flags for white-list
     */
    private  transient volatile RegexPattern _whitePattern      = null;
    /**
     * Regular expression flags for whitelist
     */
    private  int _whiteFlags                 = 66;

    /**
     * Constructs URLChecker with allowed protocols initialized with "http", "https", "file", "ftp", "gopher", "mailto", "news", "nntp", "wais"
     */
    public URLChecker()
    {
        _allowedProtocols = new ArrayList();
        for(int i = 0; i < URLProtocols.length; i++)
        {
            _allowedProtocols.add(URLProtocols[i]);
        }
    }

    /**
     * Constructs URLChecker with allowed protocols are the protocols passed as parameter.
     * @param defaultProtocols The default protocols, i.e. allow only these http, https, ...
     */
    public URLChecker(String[] defaultProtocols)
    {
        // A null array leaves the allowed list null, meaning every protocol passes.
        if (defaultProtocols != null)
        {
            _allowedProtocols = new ArrayList();
            for(int i = 0; i < defaultProtocols.length; i++)
            {
                _allowedProtocols.add(defaultProtocols[i]);
            }
        }
    }

    /**
     * Constructs URLChecker which maps the prescribed URL string to a URLChecker object.
     * The allowed protocols are initialized with "http", "https", "file", "ftp", "gopher", "mailto", "news", "nntp", "wais".
     * @param uri The URL string an instance of URLChecker to be assigned
     * @exception MalformedURLException thrown if Error in parsing URL or when invalid URL is found
     */
    public URLChecker(String uri) throws MalformedURLException
    {
        this(uri,defaultEncoding);
    }

    /**
     * Constructs URLChecker which maps the prescribed URL string to a URLChecker object
     * with corresponding encoding defined in encoding with restrictive checking against decoding attack.
     * The allowed protocols are initialized with "http", "https", "file", "ftp", "gopher", "mailto", "news", "nntp", "wais".
     * @param uri The URL string an instance of URLChecker to be assigned
     * @param encoding The encoding used by this checker
     * @exception MalformedURLException thrown if Error in parsing URL or when invalid URL is found
     */
    public URLChecker(String uri,String encoding) throws MalformedURLException
    {
        if ((uri != null)&&(encoding != null))
        {
            // The URI is parsed before the lock is taken. A MalformedURLException leaves the
            // fields unset.
            URI _uri = _createURI(uri,encoding,_bRestrictEnc,_bIgnoreIEx);
            synchronized (_threadLock)
            {
                _uriObject        = _uri;
                this._uri = uri;
                _allowedProtocols = new ArrayList();
                for(int i = 0; i < URLProtocols.length; i++)
                {
                    _allowedProtocols.add(URLProtocols[i]);
                }
            }
        }
    }

    /**
     * Creates the URI object represented by the input URL.
     * @param uri The URL string to be checked.
     * @param encoding The encoding used by this checker.
     * @param restrict If true, restrictive checking on the URL will be done for double encoding check
     * @param bIgnoreIEx If true, inherited exceptions are ignored while decoding the URL
     * @return URI The URI object created
     * @exception MalformedURLException thrown if Error in parsing URL or when invalid URL is found
     */
    private URI _createURI(String uri, String encoding, boolean restrict, boolean bIgnoreIEx) throws MalformedURLException
    {
        String s_uri  = null;
        if (restrict)
        {
            // The decoded and normalized text serves only to reject input that decodes to nothing.
            // The URI object is created from the original string.
            s_uri = URLDecoder.decodeAll(uri,encoding,bIgnoreIEx);

            s_uri = urlNormalize(s_uri);
            if (s_uri.length() == 0)
            {
                throw new MalformedURLException("The URL is encode more than once");
            }
        }
        else
        {
            s_uri = URLDecoder.decode(uri,encoding);

            s_uri = urlNormalize(s_uri);
            if (s_uri.length() == 0)
            {
                throw new MalformedURLException("The URL could not be encoded");
            }
        }

        // The URI is built from the raw string, so a stored URI keeps its original encoding.
        try
        {
            URI uriObject = URI.create(uri);
            return uriObject;
        }
        catch (Exception ex)
        {
            throw new MalformedURLException(ex.getLocalizedMessage());
        }
    }

    /**
     * Decodes the prescribed URL which has its encoding defined in encoding and checks it.
     * @param l_uri The URL string to be checked.
     * @param l_encoding The encoding used by this checker.
     * @param l_restrictive If true, restrictive checking on the URL will be done for double encoding check.
     *        Otherwise, nested encoded URL is allowed.
     * @param l_bIgnoreIEx If true, inherited exceptions are ignored while decoding the URL
     * @param l_defaultProtocol The default protocol being allowed
     * @param l_protocols The list of protocols being allowed
     * @param l_hosts The list of hosts being allowed
     * @param l_whitePattern The white pattern being used
     * @param l_blackPattern The black pattern being used
     * @return boolean If valid URL
     * @exception MalformedURLException thrown if Error in parsing URL or when invalid URL is found
     */
    private boolean _isValid(String l_uri,
                             String   l_encoding,
                             boolean  l_restrictive,
                             boolean  l_bIgnoreIEx,
                             String   l_defaultProtocol,
                             Collection   l_protocols,
                             Collection   l_hosts,
                             RegexPattern l_whitePattern,
                             RegexPattern l_blackPattern) throws MalformedURLException
    {
        if (l_uri == null)
        {
            throw new MalformedURLException ("The URL must not be null");
        }

        // An empty string is accepted at once, before decoding or any protocol, host or pattern
        // check runs. A null string is rejected just above.
        if (l_uri.length() == 0) return true;

        URI uriObject      = null;
        String protocol    = null;
        String encodedURI  = null;
        String urlPath     = null;
        String host        = null;

        //Decode the URL and normalize the path
        String _encoding = (l_encoding != null)?l_encoding:defaultEncoding;

        if (l_restrictive)
        {
            // In restrictive mode the string is decoded through every nested layer. An empty or
            // null result is taken to mean it was encoded more than once, and the URL is rejected.
            encodedURI = URLDecoder.decodeAll(l_uri,_encoding,l_bIgnoreIEx);
            if ((encodedURI == null)||(encodedURI.length() == 0))
                throw new MalformedURLException("The URL is encoded more than once");
        }
        else
        {
            // In non-restrictive mode only one decoding pass is made, so nested encoded content
            // passes through unchanged.
            encodedURI = URLDecoder.decode(l_uri,_encoding);
            if ((encodedURI == null)||(encodedURI.length() == 0))
                throw new MalformedURLException("The URL could not be decoded");
        }

        //Ensure it is a valid URL.
        if (l_uri.charAt(l_uri.length()-1) == ':')
        {
            // A string ending in ':' is a bare scheme such as "mailto:". No URI object is built
            // for it, so protocol and host stay null. The later protocol check then goes through
            // the default-protocol branch, and the host check is skipped.
            if ((l_protocols != null) &&
                !(l_protocols.contains(l_uri.substring(0, l_uri.length()-1).toLowerCase(Locale.ENGLISH)))&&
                (!l_uri.equalsIgnoreCase("mailto:") || !l_uri.equalsIgnoreCase("news:")))
            {
                throw new MalformedURLException ("The protocol is not allowed");
            }
        }
        else
        {
            //Create an instance of URI
            uriObject = URI.create(l_uri);

            //Retrieve the protocol
            protocol   = uriObject.getScheme();
            //Retrieve the urlPath
            urlPath    = uriObject.getPath();
            //Retrieve the host
            host       = uriObject.getHost();

            //Normalize the urlPath and drop "." and ".." segment
            if ((urlPath != null)&&(urlPath.length() > 0))
            {
                // The path is normalized so that "." and ".." segments are dropped before the
                // checks below. A path that normalizes to null or to empty is rejected.
                urlPath = urlNormalize(urlPath);
                if (urlPath == null || urlPath.length() == 0)
                    throw new MalformedURLException ("Illegal null path (" +
                                                     uriObject.getPath() +
                                                     ") found during normalization");
                else
                    if (l_restrictive && uriObject.isAbsolute() &&
                        (urlPath.lastIndexOf("..") > -1) && //if no .. or only ..blah
                        (urlPath.startsWith("../") || //beginning of path
                        (urlPath.lastIndexOf("/../") > -1))) //somewhere
                        throw new MalformedURLException ("Illegal path (" +
                                                         uriObject.getPath() +
                                                         ") found during normalization");
            }
        }

        //Check against white list pattern
        if (l_restrictive && (l_whitePattern != null))
        {
            // The whitelist is matched against the decoded text, not the raw input. find() is
            // used, so a match anywhere in the string is enough; the whole URL does not have to
            // match.
            RegexMatcher mat = l_whitePattern.matcher(encodedURI);
            if (!mat.find())
            {
                throw new MalformedURLException ("URL does not match with the white list");
            }
        }

        //Check against black list pattern if applicable
        if (l_restrictive && (l_blackPattern != null))
        {
            // The blacklist is also matched against the decoded text, so percent-encoded script
            // tags are caught. The matched text is HTML-escaped before it goes into the exception
            // message.
            RegexMatcher mat = l_blackPattern.matcher(encodedURI);
            if (mat.find())
            {
                throw new MalformedURLException ("Illegal character \"" +
                                                 StringUtils.escapeToHTML(mat.group()) +
                                                 "\" at index " + mat.start() +
                                                 " matched with the black list");
            }
        }

        //Ensure that the protocol specified in the path is allowed
        if (protocol == null)
        {
            //No protocol is specified. Check the default protocol
            if (l_restrictive && (l_defaultProtocol != null)&&(l_protocols != null)&&
                !(l_protocols.contains(l_defaultProtocol)))
            {
                throw new MalformedURLException("The default protocol " +
                                                l_defaultProtocol + " is not allowed");
            }
        }
        else if (l_protocols != null && !(l_protocols.contains(protocol.toLowerCase(Locale.ENGLISH))))
        {
            //Protocol is specified, but it is not allowed
            throw new MalformedURLException ("The protocol is not allowed");
        }


        //Ensure that the host specified in the path is allowed
        if (l_hosts != null && host != null)
        {
            // Regex matching is used only when setHosts saw '*' or '?' in at least one entry.
            // Otherwise the host must equal an entry exactly, case-sensitively.
            if (_allowedHostMatch)
            {
                //Check host with regular expression
                boolean _found = false;
                for (int i=0; i<l_hosts.size(); i++)
                {
                    // The host collection is cast to ArrayList, so callers must pass the
                    // instance's ArrayList.
                    String elem = (String)((ArrayList)l_hosts).get(i);
                    if (RegexPattern.matches(elem, host))
                    {
                        _found = true;
                        break;
                    }
                }
                if (!_found)
                    throw new MalformedURLException("The host " + host +
                                                    " is not allowed");
            }
            else
            {
                // This is an exact, case-sensitive string comparison against the stored host
                // entries.
                if (!l_hosts.contains(host))
                    throw new MalformedURLException("The host " + host +
                                                    " is not allowed");
            }
        }

        return true;
    }


    /**
     * Normalizes the given URL path.
     *
     * @param path URL to normalize
     * @return Normalized URL
     */
    public static String urlNormalize (String path)
    {
        return StringUtils.urlNormalize (path);
    }

    /**
     * Normalizes the URI object of this checker.
     * @return the normalized URI
     * @throws MalformedURLException
     *             if an error occurs during normalization
     */
    public Object normalize () throws MalformedURLException
    {
        // The lock guards the stored URI object against concurrent replacement while it is being
        // normalized.
        synchronized (_threadLock)
        {
            return((Object)(_uriObject.normalize()));
        }
    }

    /**
     * Sets whether strict encoding checking is enabled while checking a URI
     * @param chk true if strict encoding checking to be enabled. Otherwise not
     */
    public void setRestrictive (boolean chk)
    {
        synchronized (_threadLock)
        {
            _bRestrictEnc = chk;
        }
    }

    /**
     * Sets whether any inherited exception checking is disabled while checking a URI
     * @param ign true to ignore checking possible inherited exception
     */
    public void ignoreInheritedException (boolean ign)
    {
        synchronized (_threadLock)
        {
            _bIgnoreIEx = ign;
        }
    }


    /**
     * Sets the default protocol.
     * Will first check if the protocol passed as parameter already exists in allowed protocols. If so, set it as default, otherwise nothing is done.
     * @param proc The default protocol
     */
    public void setDefaultProtocol(String proc)
    {
        synchronized (_threadLock)
        {
            if (_allowedProtocols != null)
            {
                // The default protocol changes only if it is already allowed. With no allowed
                // list, any value is taken.
                if (_allowedProtocols.contains(proc))
                {
                    _defaultProtocol = proc;
                }
            }
            else
            {
                _defaultProtocol = proc;
            }
        }
    }


    /**
     * Returns the default protocol.
     * @return String The default protocol
     */
    public String getDefaultProtocol()
    {
        return _defaultProtocol;
    }

    /**
     * Sets allowed protocols if "protocols" is not null - otherwise clears allowed protocol list
     * @param protocols Array of allowed protocols (http,https,...)
     */
    public void setProtocols(String[] protocols)
    {
        synchronized (_threadLock)
        {
            if ((protocols != null) )
            {
                if (protocols.length > 0)
                {
                    if (_allowedProtocols == null) _allowedProtocols = new ArrayList(protocols.length);
                    else _allowedProtocols.clear();
                    for(int i = 0; i < protocols.length; i++)
                    {
                        _allowedProtocols.add(protocols[i]);
                    }
                }
                // An empty array leaves the existing list untouched. The current default protocol
                // must still appear in the resulting list, otherwise IllegalArgumentException is
                // thrown.
                if (!(_allowedProtocols.contains(_defaultProtocol)))
                    throw new IllegalArgumentException("Default protocol " + _defaultProtocol + " is not defined in protocol list.");
            }
            else
            {
                // A null array removes the protocol restriction entirely. _isValid skips protocol
                // checks when the list is null.
                if (_allowedProtocols != null)_allowedProtocols.clear();
                _allowedProtocols = null;
            }
        }
    }

    /**
     * Sets allowed hosts; null allows all hosts
     * @param hosts Array of allowed host (this might contain regular expression pattern)
     */
    public void setHosts (String[] hosts)
    {
        synchronized (_threadLock)
        {
            if (hosts != null)
            {
                // The regex flag is recomputed from scratch on each call. An empty array resets it
                // but keeps the previous host list.
                _allowedHostMatch = false;
                if (hosts.length > 0)
                {
                    if (_allowedHosts != null) _allowedHosts.clear();
                    else _allowedHosts = new ArrayList(hosts.length);
                    for (int i=0;i<hosts.length; i++)
                    {
                        if (hosts[i].indexOf('*') > -1 || hosts[i].indexOf('?') > -1)
                        {
                            _allowedHostMatch = true;
                        }
                        // The compiled pattern serves only to validate the entry; the raw string
                        // is what gets stored.
                        RegexPattern rp = RegexPattern.compile(hosts[i]);
                        if (rp == null)
                        {
                            // On a syntax error the whole list becomes null, which lifts the host
                            // restriction until the next call.
                            _allowedHosts.clear();
                            _allowedHosts = null;
                            throw new IllegalArgumentException("Syntax error in pattern: "+hosts[i]);
                        }
                        else
                        {
                            _allowedHosts.add(hosts[i]);
                        }
                    }
                }
            }
            else
            {
                _allowedHostMatch = false;
                if (_allowedHosts != null)_allowedHosts.clear();
                // A null array allows all hosts.
                _allowedHosts = null;
            }
        }
    }

    /**
     * Return allowed protocols
     * @return String[] Array of allowed protocols
     */
    public String[] getProtocols()
    {
        ArrayList protocols = _allowedProtocols;
        if (protocols == null) return null;
        return (String[])(protocols.toArray(new String[0]));
    }

    /**
     * Adds an allowed protocol proc if it is not already allowed
     * @param proc The allowed protocol
     */
    public void addProtocol(String proc)
    {
        synchronized (_threadLock)
        {
            if (_allowedProtocols != null && !(_allowedProtocols.contains(proc)))
                _allowedProtocols.add(proc);
        }
    }

    /**
     * Sets Black Pattern to compile with predefined flags.
     * If pattern is null, it will disable Black Pattern.
     * @param pattern The pattern being defined
     * @return boolean if pattern can be compiled
     */
    public boolean setBlackURLPattern (String pattern)
    {
        return setBlackURLPattern(pattern, 66);
    }

    /**
     * Sets Black Pattern to compile with the given flags.
     * If pattern is null, it will disable Black Pattern.
     * @param pattern The pattern being defined
     * @param flags The flag being used
     * @return boolean if pattern can be compiled
     */
    public boolean setBlackURLPattern (String pattern ,int flags)
    {
        RegexPattern _pattern = null;
        // A null or empty pattern disables the blacklist and still returns true. A pattern that
        // fails to compile leaves the old blacklist in place.
        if ((pattern != null)&&(pattern.length() > 0))
        {
            _pattern = RegexPattern.compile(pattern, flags);
            if (_pattern != null)
            {
                synchronized (_threadLock)
                {
                    _blackPattern = _pattern;
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            synchronized (_threadLock)
            {
                _blackPattern = null;
            }
        }
        return true;
    }

    /**
     * Sets white pattern to compile string pattern
     * @param pattern The pattern being defined
     * @return boolean if pattern can be defined
     */
    public boolean setWhiteURLPattern (String pattern)
    {
        return setWhiteURLPattern(pattern,_whiteFlags);
    }

    /**
     * Sets white pattern to compile string pattern
     * @param pattern The pattern being defined
     * @param flags The flag being used
     * @return boolean if pattern can be defined
     */
    public boolean setWhiteURLPattern (String pattern, int flags)
    {
        RegexPattern _pattern = null;
        // A null or empty pattern disables the whitelist. The stored flags are kept.
        if ((pattern != null)&&(pattern.length() > 0))
        {
            _pattern = RegexPattern.compile(pattern,flags);

            if (_pattern != null)
            {
                synchronized (_threadLock)
                {
                    _whitePattern = _pattern;
                    // The flags are remembered so that addWhiteURLPattern compiles later additions
                    // the same way.
                    _whiteFlags = flags;
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            synchronized (_threadLock)
            {
                _whitePattern = null;
            }
        }
        return true;
    }

    /**
     * Add URL pattern to the white pattern
     * Adding of white URL pattern (addWhiteURLPattern) to the existing pattern is done by combining its pattern with the existing one using the "OR" operator
     * It will first try to retrieve existing pattern. If there is no pattern found, it will set the pattern as the new white pattern.
     * When there is already an existing white pattern defined, it will separate it from the new one using parenthesis.
     * It will then check whether the combined pattern can be compiled.
     * @param pattern The pattern being added
     * @return boolean TRUE if successfully added.
     * @throws IllegalArgumentException thrown if the existing white pattern has no pattern string
     */
    public boolean addWhiteURLPattern (String pattern) throws IllegalArgumentException
    {
        if (pattern == null) return false;

        if (_whitePattern == null)
        {
            return setWhiteURLPattern(pattern, _whiteFlags);
        }
        else
        {
            // The new pattern is compiled with the stored white flags. For example, existing "a"
            // plus new "b" becomes "(a)|(b)". Parentheses keep each alternative intact.
            RegexPattern _pattern = RegexPattern.compile(pattern, _whiteFlags);
            StringBuffer _sBuffer = new StringBuffer();

            if (_whitePattern.pattern() == null)
                throw new IllegalArgumentException("Syntax error in pattern");
            _sBuffer.append("(");
            _sBuffer.append(_whitePattern.pattern());
            _sBuffer.append(")|(");
            _sBuffer.append(pattern);
            _sBuffer.append(")");

            // Only the combined pattern is kept. If it fails to compile, the old white pattern
            // stays in place and false is returned.
            _pattern = RegexPattern.compile(_sBuffer.toString(), _whiteFlags);

            if (_pattern != null)
            {
                synchronized (_threadLock)
                {
                    _whitePattern = _pattern;
                }
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Check whether the existing URI object instance is valid.
     * This check will be done with prescribed current setting allowed protocols, whether restrictive or not, defined blacklist pattern, whitelist pattern.
     * @return boolean true if the URI is valid.
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public boolean isValid() throws MalformedURLException
    {
        // The lock keeps all settings consistent for the duration of one check.
        synchronized (_threadLock)
        {
            return _isValid(_uri,defaultEncoding,_bRestrictEnc,_bIgnoreIEx, _defaultProtocol, _allowedProtocols, _allowedHosts,_whitePattern, _blackPattern);
        }
    }

    /**
     * Check whether a specified String representing URI is valid.
     * This check will be done with prescribed current setting allowed protocols, whether restrictive or not, defined blacklist pattern, whitelist pattern.
     * @param uri The URI bein checked.
     * @return boolean true if the URI is valid.
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public boolean isValid(String uri)  throws MalformedURLException
    {
        synchronized (_threadLock)
        {
            return _isValid(uri,defaultEncoding,_bRestrictEnc,_bIgnoreIEx, _defaultProtocol,_allowedProtocols,_allowedHosts,_whitePattern,_blackPattern);
        }
    }

    /**
     * Check whether a specified String representing URI is valid.
     * This check will use white list pattern defined in this URLChecker and the prescribed allowedProtocols.
     * @param url The URI bein checked.
     * @param restrict If true, restrictive checking on the URL will be done. Otherwise, no checking for nested encoded URL will be done.
     * @param allowedProtocols The protocol being allowed
     * @return boolean true if the URI is valid.
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public boolean isValid(String url, boolean restrict, String[] allowedProtocols) throws MalformedURLException
    {
       if (allowedProtocols != null)
       {
            ArrayList _allowedProtocols = new ArrayList();
            for(int i = 0; i < allowedProtocols.length; i++)
            {
                _allowedProtocols.add(allowedProtocols[i]);
            }
            // The first array element becomes the default protocol, so the array must not be
            // empty. The fixed script blacklist is used instead of the instance's one, and this
            // branch runs without taking the lock.
            return _isValid(url,defaultEncoding,restrict,_bIgnoreIEx,allowedProtocols[0], _allowedProtocols,_allowedHosts,
                            _whitePattern,scriptPattern);
        }
        else
        {
            synchronized (_threadLock)
            {
                // With no array given, the instance's protocol list and default apply, but the
                // blacklist is still the fixed script pattern.
                return _isValid(url,defaultEncoding,restrict,_bIgnoreIEx,_defaultProtocol, _allowedProtocols,_allowedHosts,
                                _whitePattern,scriptPattern);
            }
        }
    }

    /**
     * Check whether a specified String representing URI is valid.
     * This check will use the prescribed white list and pattern.
     * @param url The URI bein checked.
     * @param encoding The encoding used
     * @param restrict If true, restrictive checking on the URL will be done. Otherwise, no checking for nested encoded URL will be done.
     * @param defaultProtocol The default protocol being allowed
     * @param allowedProtocols The protocol being allowed
     * @param blackpattern The black pattern being used
     * @return boolean true if the URI is valid.
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public boolean isValid(String url, String encoding, boolean restrict, String defaultProtocol, String[] allowedProtocols, RegexPattern blackpattern)
    throws MalformedURLException
    {
        if (allowedProtocols != null)
        {

            ArrayList _allowedProtocols = new ArrayList();
            for(int i = 0; i < allowedProtocols.length; i++)
            {
                _allowedProtocols.add(allowedProtocols[i]);
            }
            return _isValid(url, encoding, restrict, _bIgnoreIEx, defaultProtocol, _allowedProtocols,_allowedHosts,_whitePattern,blackpattern);
        }
        else
        {
            synchronized (_threadLock)
            {
                // A null array here means no protocol restriction, unlike the overload taking
                // (url, restrict, allowedProtocols), which falls back to the instance list.
                return _isValid(url, encoding, restrict, _bIgnoreIEx, defaultProtocol, null,_allowedHosts,_whitePattern,blackpattern);
            }
        }
    }

    /**
     * Check whether a specified String representing URI is valid.
     * @param url The URI bein checked.
     * @param encoding The encoding used
     * @param restrict If true, restrictive checking on the URL will be done. Otherwise, no checking for nested encoded URL will be done.
     * @param defaultProtocol The default protocol being allowed
     * @param allowedProtocols The protocol being allowed
     * @param blackpattern The black pattern being used
     * @param whitePattern The white pattern being used
     * @return boolean true if the URI is valid.
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public boolean isValid(String url, String encoding, boolean restrict, String defaultProtocol, String[] allowedProtocols, RegexPattern whitePattern,RegexPattern blackpattern)
    throws MalformedURLException
    {
        if (allowedProtocols != null)
        {
            ArrayList _allowedProtocols = new ArrayList();
            for(int i = 0; i < allowedProtocols.length; i++)
            {
                _allowedProtocols.add(allowedProtocols[i]);
            }
            return _isValid(url, encoding, restrict, _bIgnoreIEx, defaultProtocol, _allowedProtocols, _allowedHosts, whitePattern,blackpattern);
        }
        else
        {
            synchronized (_threadLock)
            {
                return _isValid(url, encoding, restrict, _bIgnoreIEx, defaultProtocol,null, _allowedHosts, whitePattern,blackpattern);
            }
        }
    }

    /**
    * Check whether a specified String representing URI is valid.
    * @param url The URI bein checked.
    * @param encoding The encoding used
    * @param restrict If true, restrictive checking on the URL will be done. Otherwise, no checking for nested encoded URL will be done.
    * @param ignoreInDecExcep If true, inherited exceptions are ignored while decoding the URL
    * @param defaultProtocol The default protocol being allowed
    * @param allowedProtocols The protocol being allowed
    * @param blackpattern The black pattern being used
    * @return boolean true if the URI is valid.
    * @throws MalformedURLException thrown if the URI being checked is not valid.
    */
    public boolean isValid(String url, String encoding, boolean restrict, boolean ignoreInDecExcep, String defaultProtocol, String[] allowedProtocols, RegexPattern blackpattern)
    throws MalformedURLException
    {
        if (allowedProtocols != null)
        {
            ArrayList _allowedProtocols = new ArrayList();
            for(int i = 0; i < allowedProtocols.length; i++)
            {
                _allowedProtocols.add(allowedProtocols[i]);
            }
            return _isValid(url, encoding, restrict, ignoreInDecExcep, defaultProtocol, _allowedProtocols,_allowedHosts,_whitePattern,blackpattern);
        }
        else
        {
            synchronized (_threadLock)
            {
                return _isValid(url, encoding, restrict, ignoreInDecExcep, defaultProtocol, null,_allowedHosts ,_whitePattern,blackpattern);
            }
        }
    }

    /**
     * Check the existing parameterized URI string representation.
     * If the URI string is OK, return the valid URL, correspondingly
     * @param uri The URI bein checked.
     * @return URL The URL instance of the valid URI string to be returned
     * @throws MalformedURLException thrown if the URI being checked is not valid.
     */
    public URL getValidURL (String uri) throws MalformedURLException
    {
        if (isValid(uri))
        {
            synchronized (_threadLock)
            {
                // The URL is built from the argument that was just validated.
                return (_createURI(uri, defaultEncoding, _bRestrictEnc, _bIgnoreIEx).toURL());
            }
        }
        return null;
    }

    /**
     * Return valid string representation of the valid URL represented by this checker.
     * @return String Valid URL in String representation
     * @throws MalformedURLException thrown if the URI defined in this checker is not valid.
     */
    public String getValidURLString () throws MalformedURLException
    {
        if (isValid())
            return (_uri);
        else
            return null;
    }


    /**
     * Return the valid URL String, or null if the URL is not valid
     * @param url The URI bein returned as the valid URL.
     * @return String The String instance of the valid URI to be returned
     */
    public static String getValidURLString (String url)
    {
        try
        {
            // A fresh checker with the standard protocols is used, and any exception during the
            // check maps to null.
            URLChecker val = new URLChecker (url);
            //If it is valid, returning as valid string.
            if (val.isValid (url))
            {
                return val._uriObject.toString();
            }
            else
                return null;
        }
        catch (Exception uex)
        {
            return null;
        }
    }

    /**
     * Checks whether the string is a valid URL using default protocol.
     * If null, return false.
     * This checking is done with restriction of double encoded URL
     * @param url The URI bein checked.
     * @return boolean true if the URL is a valid congruent URI
     */
    public static boolean isValidURL (String url)
    {
        try
        {
            // Any exception, including for null input, makes the result false.
            URLChecker val = new URLChecker ();
            return val.isValid (url);
        }
        catch (Exception uex)
        {
            return false;
        }
    }

    /**
     * Checks whether the string is a valid URL using prescribed pattern, protocols and restrictiveness
     * If null, return false
     * @param url The URL string being checked
     * @param encoding The encoding being used.
     * @param restrict boolean True if strict encoding checking is to be enabled
     * @param defaultProtocol The default Protocol being used
     * @param allowedProtocols Array of allowed protocols
     * @param blackpattern Array of blackpattern being used
     * @return boolean true if the URL is allowed
     */
    public static boolean isValidURL (String url, String encoding, boolean restrict, String defaultProtocol, String[] allowedProtocols, RegexPattern blackpattern)
    {
        try
        {
            URLChecker urlChecker = new URLChecker(allowedProtocols);
            // Static helpers reach the new instance's private fields directly. Hosts and whitelist
            // are always the constructor defaults, which are null.
            return urlChecker._isValid(url, encoding, restrict,urlChecker._bIgnoreIEx, defaultProtocol, urlChecker._allowedProtocols,urlChecker._allowedHosts,urlChecker._whitePattern,blackpattern);
        }
        catch (MalformedURLException uex)
        {
            return false;
        }
    }

    /**
     * Checks whether the string is a valid URL using prescribed pattern, protocols and restrictiveness
     * If null, return false
     * @param url The URL string being checked
     * @param encoding The encoding being used.
     * @param restrict boolean True if strict encoding checking is to be enabled
     * @param ignoreInDecExcep If true, inherited exceptions are ignored while decoding the URL
     * @param defaultProtocol The default Protocol being used
     * @param allowedProtocols Array of allowed protocols
     * @param blackpattern Array of blackpattern being used
     * @return boolean true if the URL is allowed
     */
    public static boolean isValidURL (String url, String encoding, boolean restrict, boolean ignoreInDecExcep,  String defaultProtocol, String[] allowedProtocols, RegexPattern blackpattern)
    {
        try
        {
            URLChecker urlChecker = new URLChecker(allowedProtocols);
            return urlChecker._isValid(url, encoding, restrict,ignoreInDecExcep, defaultProtocol, urlChecker._allowedProtocols,urlChecker._allowedHosts,urlChecker._whitePattern,blackpattern);
        }
        catch (MalformedURLException uex)
        {
            return false;
        }
    }

    /**
     * Checks whether the string is a valid URL using prescribed pattern, protocols and restrictiveness
     * If null, return false
     * @param url The URL string being checked
     * @param encoding The encoding being used.
     * @param restrict boolean True if strict encoding checking is to be enabled
     * @param ignoreInDecExcep If true, inherited exceptions are ignored while decoding the URL
     * @param defaultProtocol The default Protocol being used
     * @param allowedProtocols Array of allowed protocols
     * @param wpattern Array of white pattern being used
     * @param bpattern Array of black pattern being used
     * @return boolean true if the URL is allowed
     */
    public static boolean isValidURL (String url, String encoding, boolean restrict, boolean ignoreInDecExcep, String defaultProtocol, String[] allowedProtocols, RegexPattern wpattern, RegexPattern bpattern )
    {
        try
        {
            URLChecker urlChecker = new URLChecker(allowedProtocols);
            return urlChecker._isValid(url, encoding, restrict, ignoreInDecExcep, defaultProtocol, urlChecker._allowedProtocols,urlChecker._allowedHosts,wpattern,bpattern);
        }
        catch (MalformedURLException uex)
        {
            return false;
        }
    }

    /**
     * Checks whether the string is a valid URL using prescribed pattern, protocols and restrictiveness
     * @param url The URL string being checked
     * @param restrict If true, restrictive checking on the URL will be done. Otherwise, no checking for nested encoded URL will be done.
     * @param allowedProtocols Array of allowed protocols
     * @return boolean true if the URL is allowed
     */
    public static boolean isValidURL (String url, boolean restrict, String[] allowedProtocols)
    {
        try
        {
            URLChecker urlChecker = new URLChecker(allowedProtocols);
            // A null array leaves the list null, so no default protocol is passed and no protocol
            // restriction applies.
            if (urlChecker._allowedProtocols != null)
                return urlChecker._isValid(url,defaultEncoding,restrict,urlChecker._bIgnoreIEx, allowedProtocols[0],urlChecker._allowedProtocols,urlChecker._allowedHosts, urlChecker._whitePattern, scriptPattern);
            else
                return urlChecker._isValid(url,defaultEncoding,restrict,urlChecker._bIgnoreIEx,null, null,urlChecker._allowedHosts,urlChecker._whitePattern, scriptPattern);
        }
        catch (MalformedURLException uex)
        {
            return false;
        }
    }

}
