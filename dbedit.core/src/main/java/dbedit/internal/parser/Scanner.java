package dbedit.internal.parser;

import dbedit.internal.core.CoreMessages;
import dbedit.parser.IScanner;
import dbedit.parser.Tokens;

import java.lang.reflect.Field;

/**
 * Simple implementation of IScanner without any optimizations.
 * After the Scanner's source has been set, following methods can be used:
 * <ol>
 * <li><code>init()</code>
 * <li><code>peekNext()</code> or <code>getNext()</code>
 * <li><code>peek(int offset)</code>
 * <li><code>getCurrentTokenSource();</code>
 * <li><code>getScanPosition();</code>
 * </ol>
 */

class Scanner implements IScanner, Tokens
{
	// The scanner's source
	private char[]	buf;
	
	// The position from which getNext() continues scanning
	private	int	scanPos;
	
	// the current peek position
	protected int	peekPos;

	// the line number of the current peek position
	private int peekLine;

	// cached source of the current token
	private String currentTokenSource;

	// The current error message; reset() sets it to null
	private String	error;

	
	/**
	 * Set to false in order to suppress evaluation of multiple tokens with separator
	 * characters like ${Type1,Type2}
	 */
	protected boolean	evalMultipleTokens;
	
	/**
	 * the task tags (e.g. TODO) that are searched for within comments
	 */
	protected char[][]		taskTags;
	
	
	/**
	 * function name extensions
	 */
	char[][] functions;
	
	/**
	 * datatype extensions
	 */
	char[][] datatypes;
	
	/**
	 * recorded tasks, four values each: tag index, line, start, end
	 */
	int[] tasks;
	
	// set to true if line breaks are returned as tokens
	boolean tokenizeLbr;


    /**
     * When false, the extension lists are skipped and handleExtensionToken reports most tokens as
     * tk_identifier; the constructor sets it to true.
     */
    boolean		tokenizeExtensions;
    
	/**
	 * Gives the start position in the source string of the token
	 * returned by the last <code>getNext()</code>
	 *
	 * @see		#currentSourceEnd
	 */
	public int currentSourceStart;

	/**
	 * Gives the end position in the source string of the token
	 * returned by the last <code>getNext()</code>
	 * This value is the index of the last character of the token.
	 *
	 * @see		#currentSourceStart
	 */
	public int currentSourceEnd;

	/**
	 * Gives the current line number. Only getNext() affects
	 * the line value.
	 */
	public int	currentLine;

	
	/**
	 * Index within datatypes or functions of the last extension matched. It is -1 after reset()
	 * and is left unchanged by other tokens.
	 */
	int	extensionOffset;
	
	public Scanner()
	{	
		// No extensions, no task tags, line breaks skipped. buf stays null until init() is called.
		this(null, null, null, false);
	}

	
	public Scanner(char[][] extDatatypes, 
					char[][] extFunctions,
					char[][] taskTags, boolean tokenizeLineBreaks)
	{
		tokenizeLbr = tokenizeLineBreaks;
		datatypes = extDatatypes;
		functions = extFunctions;
		// A null task tag list becomes empty so scanComment can loop over it unchecked; null
		// extension lists are handled by scanSyntaxExtension.
		this.taskTags = taskTags != null ? taskTags : new char[0][];
        tokenizeExtensions = true;
        evalMultipleTokens = true;
        reset();
	}
	
	
	/**
	 * Sets a new sourcecode for the scanner which will be scanned starting
	 * from the sourcecode's first character. Calls reset().
	 * The getErrorMessage()-value is then set to null. If <code>source</code>
	 * is null, an empty sourcecode is set. 
	 */
	public void init(String source)
	{
		// A null source becomes empty, so the first token is EOF. reset() must follow setString
		// because the old positions refer to the previous buffer.
		setString(source != null ? source.toCharArray() : new char[0]);
		reset();
	}
	
	/**
	 * set a new string that the scanner should tokenize
	 * This method should be called only through @see #init(String s)
	 *
	 * @param		buf		the string that should be set as scanner source 
	 */
	public void setString(char[] buf)
	{	
		this.buf = buf;
	}
	
	
	private char nextChar()
	{
		// Once the last character has been read, peekPos is parked at buf.length and (char)-1 is
		// returned. This is the EOF marker that peekChar, isTokenSeparatorChar and scanToken all
		// test for, and the subtraction yields -1 for any length. An empty source reports EOF on
		// the first call, and further calls keep returning it.
		return peekPos < buf.length - 1
				? buf[++peekPos]
				: (char)((peekPos = buf.length) - (buf.length + 1));	// EOF
	}


	/**
	 * Positions at or past the end read as the EOF marker (char)-1; p must not be negative.
	 */
	protected char peekChar(int p)
	{
		return p < buf.length ? buf[p] : (char)-1;
	}
	
	
	/**
	 * resets this IScanner object to the starting position and
	 * clears the error message and the recorded tasks.
	 */
    public void reset()
    {
    	// -1 means before the first character; nextChar pre-increments, so scanning starts at
    	// index 0. buf is left as it is.
    	peekPos = -1;
    	scanPos = -1;
        currentSourceStart = -1;
        currentSourceEnd = -1;
        currentLine = 0;
    	extensionOffset = -1;
    	error = null;
    	tasks = null;
    }

	
	/**
	 * Moves the scan position to the token at the given offset,
	 * like peek(int offset) does with the peek position.
	 */
	public void reset(int offset)
	{
		// The scan position is taken from where doPeek leaves peekPos, counted from the current
		// peek position. For offset <= 0 that is just before the token peek(offset) returns, so
		// the next getNext() returns that token again. For a positive offset it is that token's
		// end, so getNext() continues with the one after it.
		doPeek(offset);
		scanPos = peekPos;
	}

	
	/**
	 * @see IScanner#getCurrentTokenSource()
	 */
	public String getCurrentTokenSource()
	{
		// The cache is cleared at the start of every scanToken, peeks included, and is rebuilt
		// from currentSourceStart and currentSourceEnd on the next call.
		return currentTokenSource != null ? currentTokenSource :
			(currentTokenSource = new String(buf, currentSourceStart,
							Math.min(currentSourceEnd, buf.length - 1) - currentSourceStart + 1));
	}

	
	/**
	 * @return the error message, which is null if no error occurred
	 */
	public String getErrorMessage()
	{
		return error;
	}

	
	/**
	 * @return the current line
	 */
	public int currentLine()
	{
		return currentLine;
	}


	/**
	 * @return 	the end position of the token returned by the last
	 * 			<code>getNext()</code>, -1 after reset
	 */
	public int getScanPosition()
	{
		return scanPos;
	}
	

	public int	getExtensionOffset()
	{
		return extensionOffset;
	}
	
	/**
	 * Returns the sourcecode from the start position (inclusive) to the
	 * end position (inclusive). If one of the parameter values is outside the
	 * valid range or start > end, "" is returned.
	 *
	 * @param		start the start position in the sourcecode
	 * @param		end the end position in the sourcecode (inclusive)
	 * 
	 * @return 		A substring of the sourcecode
	 */
	public String	getTokenSource(int start, int end)
	{
		return (start >= 0 && start < buf.length && end >= start && end < buf.length) ?
					new String(buf, start, end - start + 1) : "";	
	}
	
	
	
	/**
	 * Returns the token at the given offset relative to the current peek
	 * position without changing the position. Positive offsets look ahead,
	 * offsets <= 0 look backwards.
	 */
	public int peek(int offset)
	{
		// Only peekPos is restored. peekLine, error, extensionOffset, the recorded tasks and the
		// cached token source can still be changed by the tokens scanned on the way.
		int	oldPos = peekPos;
		int tok = doPeek(offset);
		peekPos = oldPos;
		return tok;
	}
		 
	 
	/**
	 * For offset > 0 this reads offset tokens forward with peekNext and leaves peekPos at the end
	 * of the last one. For offset <= 0 it walks backwards -offset + 1 rounds, so 0 yields the
	 * token at the current position and -1 the one before it. The caller decides whether peekPos
	 * is restored.
	 */
	private int doPeek(int offset)
	{
		int	tok = -1;
		if (offset >0 )
		{
			for (int i = 0; i < offset; i++)
				tok = peekNext();
			return tok;
		}
		
		// Example: offset -2 gives n = 3 rounds. Each round skips whitespace backwards and then
		// the token itself. A single non-whitespace separator such as ')' or ',' is one step. Any
		// other token is walked back to the separator before it, or to -1 at the source start.
		// peekNext then resumes one character later.
		int	n = -offset + 1;
		
		for (int i = 0; i < n; i++)
		{
			if (tokenizeLbr)
			{
				// With tokenizeLbr the backward walk stops at a line break, so a line break counts
				// as one of the tokens stepped over, and peekLine is bumped as it passes.
				char c;
				// goes backwards until we are arriving at a line break char
				while (peekPos > 0 && peekPos < buf.length &&
							Character.isWhitespace(c = buf[peekPos]))
				{
					if (c == '\n' && ++peekLine > 0)
						break;
					peekPos--;
				}
			}
			else
			{
				while (peekPos > 0 && peekPos < buf.length
							&& Character.isWhitespace(buf[peekPos]))
					peekPos--;
			}

			// if we are within a token skip it also
			if (peekPos > 0 && peekPos < buf.length
						&& isTokenSeparatorNotWhitespaceChar(buf[peekPos]))
				peekPos--;
			else
				while (peekPos > -1 && --peekPos >= 0 && peekPos < buf.length
							&& !isTokenSeparatorChar(buf[peekPos]))
					;
			
			// peekNext moves peekPos to the token's end; putting it back keeps the next round
			// starting in front of this token.
			int oldPos = peekPos;
			tok = peekNext();
			peekPos = oldPos;
		}
		
		return tok;
	}
	

	/**
	 * Returns the next token after the current peek position and moves the
	 * peek position, but not the scan position, to its end.
	 *
	 * @return		the next token from the string or the error token if the
	 *				scan failed; the error message can be fetched
	 *				with getErrorMessage()
	 * @see			#getErrorMessage()
	 */
	public int peekNext()
	{
		// Continues from the current peek position and leaves scanPos and currentLine unchanged;
		// peekLine keeps counting from its last value.
		return handleExtensionToken(scanToken(handleInitialWhitespace()));
	}

	
	/**
	 * Scans the next token from the scan position and moves the scan
	 * position to its end; also sets currentSourceStart, currentSourceEnd
	 * and currentLine.
	 * @return the token number
	 */
	public int getNext()
	{
		// Scanning always resumes at scanPos, so any peeking since the last getNext() is discarded
		// and line counting restarts from currentLine.
		peekPos = scanPos;
		peekLine = currentLine;
		char c = handleInitialWhitespace();
		// The token starts after the skipped whitespace. currentSourceEnd holds the same value
		// until scanToken has moved peekPos to the token's last character.
		currentSourceStart = currentSourceEnd = peekPos;
		int tok = scanToken(c);
		scanPos = currentSourceEnd = peekPos;
		currentLine = peekLine;
		return handleExtensionToken(tok);
	}


	private int handleExtensionToken(int tok)
	{
		if (tokenizeExtensions)
			return tok;

		// When tokenizeExtensions is false, only these tokens keep their number: those doScanToken
		// returns for ( , ) < > [ ] and the EOF token tk_EOF from scanToken. Every other token,
		// keywords included, is reported as tk_identifier, the kind scanIdentifier returns.
		switch (tok)
		{
			case tk_LPAREN:
			case tk_COMMA:
			case tk_RPAREN:
			case tk_EOF:
			case tk_LT:
			case tk_LBRACE:
			case tk_GT:
			case tk_RBRACE:
			case tk_ERROR:
				return tok;

			default:
				return tk_identifier;
		}
	}


	// skips whitespace; with tokenizeLbr a line break is returned
	private char handleInitialWhitespace()
	{
		char c = nextChar();
		if (tokenizeLbr)
		{
			while (Character.isWhitespace(c))
			{
				// The "&& ++peekLine > 0" test counts the line break as a side effect and holds
				// while the counter is positive. With tokenizeLbr the '\n' is returned so that
				// scanToken reports it as a token.
				if (c == '\n' && ++peekLine > 0)
					return c;
				c = nextChar();
			}
		}
		else
		{
			// Without tokenizeLbr, line breaks are counted and skipped like other whitespace. The
			// loop stops at the EOF marker, which is not whitespace.
			while (c == '\n' && ++peekLine > 0 || Character.isWhitespace(c))
				c = nextChar();
		}

		return c;
	}


	// scans a comment starting at peekPos; multiLine selects a /* */ comment,
	// otherwise the comment ends at the line break
	private int scanComment(boolean multiLine)
	{
		// Returns tk_comment with peekPos on the closing '/' of a block comment, or on the last
		// character before the line break of a line comment. An unterminated block comment is the
		// error token tk_ERROR. Each complete task tag opens a task starting at the tag's first
		// character. The task still open is recorded when the next tag is found or when the
		// comment ends.
		int	recordTask = -1;
		int	recordLine = -1;
		int taskNum = -1;
		char c = peekChar(peekPos);
		// i counts the tag characters matched so far. It is shared by all tags and drops back to 0
		// on any mismatch.
		char	i = 0;

		while (true)
		{
        	// In a line comment, isLineBreakChar also counts the line break, or the EOF marker, in
        	// peekLine.
        	if ((multiLine ? c == '*' && peekChar(peekPos + 1) == '/'	// else singleline
        				   : isLineBreakChar(c)))
			{
				// comment finished
				if (multiLine)
				{
					peekPos++;			// reach the '/'
				}
				else
				{
					// Stepping back leaves the '\n' for the next token. At EOF it puts peekPos
					// back on the last source character, since peekChar had moved it to
					// buf.length.
					peekPos--;			// stay before the line break
					peekLine--;				// will be fetched from another token
				}

		    	if (recordTask >= 0)
		    		addTask(recordTask, multiLine ? peekPos - 2 : peekPos, recordLine, taskNum - 1);
                return tk_comment;
        	}
        	else if (multiLine && c == (char) -1) //EOF
        	{
        		error = CoreMessages.getString("BaseScanner.1"); //$NON-NLS-1$
        		return tk_ERROR;
        	}
        	else
        	{
        		if (c == '\n')
        			peekLine++;
        		// check for taskTags
			    for (taskNum = 0; taskNum < taskTags.length; taskNum++)
        		{
        			if (c == taskTags[taskNum][i])
        			{
        				if (++i >= taskTags[taskNum].length)
        				{
        					// task tag detected: close an old task or update recordTask
        					if (recordTask >= 0)
        						addTask(recordTask, peekPos, recordLine, taskNum);
						    recordTask = peekPos - taskTags[taskNum].length + 1;
						    recordLine = peekLine;
						    i = 0;
        				}
        			}
        			else
        			{
        				i = 0;
        			}
        		}	
        	}
       		c = peekChar(++peekPos);
        }
	}

	
	/**
	 * Appends one record of four ints (tag index, line, start, end) by copying into an array four
	 * longer. tasks stays null until the first record; the second record makes an array of 8 with
	 * the new values at 4 to 7.
	 */
	private void	addTask(int start, int end, int line, int num)
	{
		int[] tmp = new int[tasks != null ? tasks.length + 4 : 4];
		if (tmp.length > 4)
			System.arraycopy(tasks, 0, tmp, 0, tasks.length);
		tmp[tmp.length - 4] = num;
		tmp[tmp.length - 3] = line;
		tmp[tmp.length - 2] = start;
		tmp[tmp.length - 1] = end;
		tasks = tmp;
	}
	
	
	/**
	 * Scans the token starting with <code>firstChar</code> at peekPos.
	 * Line breaks, quoted identifiers, substitutions, strings, comments
	 * and EOF are handled here, keywords by doScanToken(), then extensions,
	 * identifiers and number literals.
	 */
	protected int scanToken(char firstChar)
	{
		currentTokenSource = null;

		switch (firstChar)
		{
		case '\n':
			// When it comes from handleInitialWhitespace, a '\n' only arrives here with
			// tokenizeLbr set.
			if (tokenizeLbr)
            	return tk_line_break;
           	break;

       	case '\"':
        case '`':
        	return scanIdentifier(firstChar);
       	
      	case '$':
       		// scan substitutions
       		if (peekChar(peekPos + 1) != '{')
       		{
       			break;
       		}
       		return scanSubstitution(firstChar);

       	case '\'':
		{
			// scan a string literal; '' is an escaped quote
			int last	= -1;
			// The loop ends on the closing quote and leaves peekPos on it. A doubled quote stays
			// inside the literal: last remembers the first quote of the pair and the second one is
			// skipped.
			char c;
			while ((c = peekChar(++peekPos)) != (char) -1)
				if (c == '\'')
					if (peekChar(peekPos + 1) != '\'')
						return tk_char_string_lit;
					else
						last = peekPos++;

			// If the source ends inside the literal after a doubled quote was seen, the literal is
			// closed at the first quote of the last pair instead of failing. Example: 'ab''c at
			// positions 0 to 5 records last = 3 and yields 'ab' (0 to 3); scanning resumes at
			// position 4.
			if (last > -1)
	       	{
	       		peekPos = last;
			    return tk_char_string_lit;
	       	}
          	// With no closing quote and no doubled quote before EOF, the literal is the error
          	// token tk_ERROR.
          	error = CoreMessages.getString("BaseScanner.2"); //$NON-NLS-1$
			return tk_ERROR;
		}

        case '-':
            // A single '-' is an operator. "--" starts a line comment, and skipping both dashes
            // makes scanComment start on the first comment character.
            if (peekChar(peekPos + 1) != '-')
            	return tk_MINUS;

			// scan a single line comment
			peekPos += 2;
       		return scanComment(false);
       	case '/':
       	    if (peekChar(peekPos + 1) == '*')
            {
            	// scan a multiline comment
            	peekPos += 2;
            	return scanComment(true);
            }
            return tk_DIV;

		case (char) -1:
			return tk_EOF;
		}
        
		// Keywords are tried before the extension lists, so an extension spelled like a keyword is
		// never reported as an extension. Datatypes come before functions, so a name in both lists
		// is a datatype.
		int tok = doScanToken();
		if (tok != 0)
			return tok;

        if (tokenizeExtensions)
        {
		    tok = scanSyntaxExtension(datatypes, tk_EXT_DATATYPE);
		    if (tok != -1)
			    return tok;
		
            tok = scanSyntaxExtension(functions, tk_EXT_FUNCTION);
		    if (tok != -1)
			    return tok;
        }

        // Anything not claimed above that starts with a digit or '.' is a number literal; the rest
        // becomes an identifier.
        if (!Character.isDigit(firstChar) && firstChar != '.')
        	return scanIdentifier(firstChar);
        
        return scanNumLiteral(firstChar);
    }


	// scans operators and keywords (case insensitive), returns 0 if none matches
	protected int doScanToken()
	{
		// A keyword must be followed by a separator character, and peekPos is then advanced by its
		// length minus one: "select" checks the separator at peekPos + 6 and adds 5. Where one
		// keyword is a prefix of another (cascade/cascaded, else/elseif, null/nulls, value/values,
		// with/without, current_time/current_timestamp), the longer form is tried first.
		// Single-character operators return with peekPos unchanged.
		switch (Character.toLowerCase(peekChar(peekPos + 0)))
		{
		case '!':
			// '!' is recognized only as "!=" followed by a separator; a lone '!' is not an
			// operator here.
			if (matches("=", 1) && isTokenSeparatorChar(peekChar(peekPos + 2)))
			{
				peekPos++;
				return tk_NE2;
			}
			break;
		case '$':
			if (matches("{", 1) && isTokenSeparatorChar(peekChar(peekPos + 2)))
			{
				peekPos++;
				return tk_SUBST_OPEN;
			}
			break;
		case '(':
			return tk_LPAREN;
		case ')':
			return tk_RPAREN;
		case '*':
			return tk_ASTERISK;
		case '+':
			return tk_PLUS;
		case ',':
			return tk_COMMA;
		case '-':
			return tk_MINUS;
		case '/':
			return tk_DIV;
		case ':':
			// ':' is tk_COLON only when a separator follows; otherwise it is reported as
			// tk_SEMICOLON, like ';'.
			if (isTokenSeparatorChar(peekChar(peekPos + 1)))
				return tk_COLON;
			// falls through
		case ';':
			return tk_SEMICOLON;
		case '<':
			// '<' followed by anything but '=' or '>' is tk_LT even without a separator after it.
			// "<=" and "<>" need a separator, or nothing matches and 0 is returned.
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case '=':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_LTE;
				}
				break;
			case '>':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_NE;
				}
				break;
			default:
				return tk_LT;
			}
			break;
		case '=':
			return tk_EQ;
		case '>':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case '=':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_GTE;
				}
				break;
			default:
				return tk_GT;
			}
			break;
		case '[':
			return tk_LBRACE;
		case ']':
			return tk_RBRACE;
		case 'a':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'c':
				if (matches("tion", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_action;
				}
				break;
			case 'd':
				if (matches("d", 2) && isTokenSeparatorChar(peekChar(peekPos + 3)))
				{
					peekPos += 2;
					return tk_add;
				}
				break;
			case 'l':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'l':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_all;
					}
					break;
				case 't':
					if (matches("er", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_alter;
					}
					break;
				}
				break;
			case 'n':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'd':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_and;
					}
					break;
				case 'y':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_any;
					}
					break;
				}
				break;
			case 's':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'c':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_asc;
					}
					break;
				case 'e':
					if (matches("nsitive", 3) && isTokenSeparatorChar(peekChar(peekPos + 10)))
					{
						peekPos += 9;
						return tk_asensitive;
					}
					break;
				default:
					if (isTokenSeparatorChar(peekChar(peekPos + 2)))
					{
						peekPos++;
						return tk_as;
					}
					break;
				}
				break;
			case 't':
				if (matches("omic", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_atomic;
				}
				break;
			case 'u':
				if (matches("thorization", 2) && isTokenSeparatorChar(peekChar(peekPos + 13)))
				{
					peekPos += 12;
					return tk_authorization;
				}
				break;
			}
			break;
		case 'b':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'e':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'g':
					if (matches("in", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_begin;
					}
					break;
				case 't':
					if (matches("ween", 3) && isTokenSeparatorChar(peekChar(peekPos + 7)))
					{
						peekPos += 6;
						return tk_between;
					}
					break;
				}
				break;
			case 'y':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_by;
				}
				break;
			}
			break;
		case 'c':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("scade", 2))
				{
					if (matches("d", 7))
					{
						if (isTokenSeparatorChar(peekChar(peekPos + 8)))
						{
							peekPos += 7;
							return tk_cascaded;
						}
					}
					else if (isTokenSeparatorChar(peekChar(peekPos + 7)))
					{
						peekPos += 6;
						return tk_cascade;
					}
				}
				break;
			case 'h':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'a':
					if (matches("racter", 3) && isTokenSeparatorChar(peekChar(peekPos + 9)))
					{
						peekPos += 8;
						return tk_character;
					}
					break;
				case 'e':
					if (matches("ck", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_check;
					}
					break;
				}
				break;
			case 'o':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'l':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'l':
						if (matches("at", 4))
						{
							switch (Character.toLowerCase(peekChar(peekPos + 6)))
							{
							case 'e':
								if (isTokenSeparatorChar(peekChar(peekPos + 7)))
								{
									peekPos += 6;
									return tk_collate;
								}
								break;
							case 'i':
								if (matches("on", 7) && isTokenSeparatorChar(peekChar(peekPos + 9)))
								{
									peekPos += 8;
									return tk_collation;
								}
								break;
							}
						}
						break;
					case 'u':
						if (matches("mn", 4) && isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_column;
						}
						break;
					}
					break;
				case 'm':
					if (matches("mit", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_commit;
					}
					break;
				case 'n':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'd':
						if (matches("ition", 4) && isTokenSeparatorChar(peekChar(peekPos + 9)))
						{
							peekPos += 8;
							return tk_condition;
						}
						break;
					case 's':
						if (matches("traint", 4) && isTokenSeparatorChar(peekChar(peekPos + 10)))
						{
							peekPos += 9;
							return tk_constraint;
						}
						break;
					case 't':
						if (matches("inue", 4) && isTokenSeparatorChar(peekChar(peekPos + 8)))
						{
							peekPos += 7;
							return tk_continue;
						}
						break;
					}
					break;
				case 'r':
					if (matches("responding", 3) && isTokenSeparatorChar(peekChar(peekPos + 13)))
					{
						peekPos += 12;
						return tk_corresponding;
					}
					break;
				case 'u':
					if (matches("nt", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_count;
					}
					break;
				}
				break;
			case 'r':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'e':
					if (matches("ate", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_create;
					}
					break;
				case 'o':
					if (matches("ss", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_cross;
					}
					break;
				}
				break;
			case 'u':
				if (matches("r", 2))
				{
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'r':
						if (matches("ent_", 4))
						{
							switch (Character.toLowerCase(peekChar(peekPos + 8)))
							{
							case 'd':
								if (matches("ate", 9) && isTokenSeparatorChar(peekChar(peekPos + 12)))
								{
									peekPos += 11;
									return tk_current_date;
								}
								break;
							case 't':
								if (matches("ime", 9))
								{
									if (matches("s", 12))
									{
										if (matches("tamp", 13) && isTokenSeparatorChar(peekChar(peekPos + 17)))
										{
											peekPos += 16;
											return tk_current_timestamp;
										}
									}
									else if (isTokenSeparatorChar(peekChar(peekPos + 12)))
									{
										peekPos += 11;
										return tk_current_time;
									}
								}
								break;
							}
						}
						break;
					case 's':
						if (matches("or", 4) && isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_cursor;
						}
						break;
					}
				}
				break;
			}
			break;
		case 'd':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'e':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'c':
					if (matches("lare", 3) && isTokenSeparatorChar(peekChar(peekPos + 7)))
					{
						peekPos += 6;
						return tk_declare;
					}
					break;
				case 'f':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'a':
						if (matches("ult", 4) && isTokenSeparatorChar(peekChar(peekPos + 7)))
						{
							peekPos += 6;
							return tk_default;
						}
						break;
					case 'e':
						if (matches("rrable", 4) && isTokenSeparatorChar(peekChar(peekPos + 10)))
						{
							peekPos += 9;
							return tk_deferrable;
						}
						break;
					}
					break;
				case 'l':
					if (matches("ete", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_delete;
					}
					break;
				case 's':
					if (matches("c", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_desc;
					}
					break;
				}
				break;
			case 'i':
				if (matches("stinct", 2) && isTokenSeparatorChar(peekChar(peekPos + 8)))
				{
					peekPos += 7;
					return tk_distinct;
				}
				break;
			case 'o':
				if (matches("main", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_domain;
				}
				break;
			case 'r':
				if (matches("op", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_drop;
				}
				break;
			}
			break;
		case 'e':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'l':
				if (matches("se", 2))
				{
					if (matches("i", 4))
					{
						if (matches("f", 5) && isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_elseif;
						}
					}
					else if (isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_else;
					}
				}
				break;
			case 'n':
				if (matches("d", 2) && isTokenSeparatorChar(peekChar(peekPos + 3)))
				{
					peekPos += 2;
					return tk_end;
				}
				break;
			case 'x':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'c':
					if (matches("ept", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_except;
					}
					break;
				case 'i':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 's':
						if (matches("ts", 4) && isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_exists;
						}
						break;
					case 't':
						if (isTokenSeparatorChar(peekChar(peekPos + 4)))
						{
							peekPos += 3;
							return tk_exit;
						}
						break;
					}
					break;
				}
				break;
			}
			break;
		case 'f':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("lse", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_false;
				}
				break;
			case 'i':
				if (matches("rst", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_first;
				}
				break;
			case 'o':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'r':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'e':
						if (matches("ign", 4) && isTokenSeparatorChar(peekChar(peekPos + 7)))
						{
							peekPos += 6;
							return tk_foreign;
						}
						break;
					default:
						if (isTokenSeparatorChar(peekChar(peekPos + 3)))
						{
							peekPos += 2;
							return tk_for;
						}
						break;
					}
					break;
				case 'u':
					if (matches("nd", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_found;
					}
					break;
				}
				break;
			case 'r':
				if (matches("om", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_from;
				}
				break;
			case 'u':
				if (matches("ll", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_full;
				}
				break;
			}
			break;
		case 'g':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'l':
				if (matches("obal", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_global;
				}
				break;
			case 'r':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'a':
					if (matches("nt", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_grant;
					}
					break;
				case 'o':
					if (matches("up", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_group;
					}
					break;
				}
				break;
			}
			break;
		case 'h':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'n':
					if (matches("dler", 3) && isTokenSeparatorChar(peekChar(peekPos + 7)))
					{
						peekPos += 6;
						return tk_handler;
					}
					break;
				case 'v':
					if (matches("ing", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_having;
					}
					break;
				}
				break;
			case 'o':
				if (matches("ld", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_hold;
				}
				break;
			}
			break;
		case 'i':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'f':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_if;
				}
				break;
			case 'm':
				if (matches("mediate", 2) && isTokenSeparatorChar(peekChar(peekPos + 9)))
				{
					peekPos += 8;
					return tk_immediate;
				}
				break;
			case 'n':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'd':
					if (matches("ex", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_index;
					}
					break;
				case 'i':
					if (matches("tially", 3) && isTokenSeparatorChar(peekChar(peekPos + 9)))
					{
						peekPos += 8;
						return tk_initially;
					}
					break;
				case 'n':
					if (matches("er", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_inner;
					}
					break;
				case 's':
					if (matches("e", 3))
					{
						switch (Character.toLowerCase(peekChar(peekPos + 4)))
						{
						case 'n':
							if (matches("sitive", 5) && isTokenSeparatorChar(peekChar(peekPos + 11)))
							{
								peekPos += 10;
								return tk_insensitive;
							}
							break;
						case 'r':
							if (matches("t", 5) && isTokenSeparatorChar(peekChar(peekPos + 6)))
							{
								peekPos += 5;
								return tk_insert;
							}
							break;
						}
					}
					break;
				case 't':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'e':
						if (matches("rsect", 4) && isTokenSeparatorChar(peekChar(peekPos + 9)))
						{
							peekPos += 8;
							return tk_intersect;
						}
						break;
					case 'o':
						if (isTokenSeparatorChar(peekChar(peekPos + 4)))
						{
							peekPos += 3;
							return tk_into;
						}
						break;
					}
					break;
				default:
					if (isTokenSeparatorChar(peekChar(peekPos + 2)))
					{
						peekPos++;
						return tk_in;
					}
					break;
				}
				break;
			case 's':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_is;
				}
				break;
			}
			break;
		case 'j':
			if (matches("oin", 1) && isTokenSeparatorChar(peekChar(peekPos + 4)))
			{
				peekPos += 3;
				return tk_join;
			}
			break;
		case 'k':
			if (matches("ey", 1) && isTokenSeparatorChar(peekChar(peekPos + 3)))
			{
				peekPos += 2;
				return tk_key;
			}
			break;
		case 'l':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("st", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_last;
				}
				break;
			case 'e':
				if (matches("ft", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_left;
				}
				break;
			case 'i':
				if (matches("ke", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_like;
				}
				break;
			case 'o':
				if (matches("cal", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_local;
				}
				break;
			}
			break;
		case 'm':
			if (matches("atch", 1) && isTokenSeparatorChar(peekChar(peekPos + 5)))
			{
				peekPos += 4;
				return tk_match;
			}
			break;
		case 'n':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("tural", 2) && isTokenSeparatorChar(peekChar(peekPos + 7)))
				{
					peekPos += 6;
					return tk_natural;
				}
				break;
			case 'o':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 't':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_not;
					}
					break;
				default:
					if (isTokenSeparatorChar(peekChar(peekPos + 2)))
					{
						peekPos++;
						return tk_no;
					}
					break;
				}
				break;
			case 'u':
				if (matches("ll", 2))
				{
					if (matches("s", 4))
					{
						if (isTokenSeparatorChar(peekChar(peekPos + 5)))
						{
							peekPos += 4;
							return tk_nulls;
						}
					}
					else if (isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_null;
					}
				}
				break;
			}
			break;
		case 'o':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'f':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_of;
				}
				break;
			case 'n':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'l':
					if (matches("y", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_only;
					}
					break;
				default:
					if (isTokenSeparatorChar(peekChar(peekPos + 2)))
					{
						peekPos++;
						return tk_on;
					}
					break;
				}
				break;
			case 'p':
				if (matches("tion", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_option;
				}
				break;
			case 'r':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'd':
					if (matches("er", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_order;
					}
					break;
				default:
					if (isTokenSeparatorChar(peekChar(peekPos + 2)))
					{
						peekPos++;
						return tk_or;
					}
					break;
				}
				break;
			case 'u':
				if (matches("ter", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_outer;
				}
				break;
			case 'v':
				if (matches("er", 2))
				{
					switch (Character.toLowerCase(peekChar(peekPos + 4)))
					{
					case 'l':
						if (matches("aps", 5) && isTokenSeparatorChar(peekChar(peekPos + 8)))
						{
							peekPos += 7;
							return tk_overlaps;
						}
						break;
					case 'r':
						if (matches("iding", 5) && isTokenSeparatorChar(peekChar(peekPos + 10)))
						{
							peekPos += 9;
							return tk_overriding;
						}
						break;
					}
				}
				break;
			}
			break;
		case 'p':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("rtial", 2) && isTokenSeparatorChar(peekChar(peekPos + 7)))
				{
					peekPos += 6;
					return tk_partial;
				}
				break;
			case 'e':
				if (matches("ndant", 2) && isTokenSeparatorChar(peekChar(peekPos + 7)))
				{
					peekPos += 6;
					return tk_pendant;
				}
				break;
			case 'r':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'e':
					if (matches("serve", 3) && isTokenSeparatorChar(peekChar(peekPos + 8)))
					{
						peekPos += 7;
						return tk_preserve;
					}
					break;
				case 'i':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'm':
						if (matches("ary", 4) && isTokenSeparatorChar(peekChar(peekPos + 7)))
						{
							peekPos += 6;
							return tk_primary;
						}
						break;
					case 'v':
						if (matches("ileges", 4) && isTokenSeparatorChar(peekChar(peekPos + 10)))
						{
							peekPos += 9;
							return tk_privileges;
						}
						break;
					}
					break;
				}
				break;
			case 'u':
				if (matches("blic", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_public;
				}
				break;
			}
			break;
		case 'r':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'e':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'a':
					if (matches("d", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_read;
					}
					break;
				case 'c':
					if (matches("ursive", 3) && isTokenSeparatorChar(peekChar(peekPos + 9)))
					{
						peekPos += 8;
						return tk_recursive;
					}
					break;
				case 'f':
					if (matches("erences", 3) && isTokenSeparatorChar(peekChar(peekPos + 10)))
					{
						peekPos += 9;
						return tk_references;
					}
					break;
				case 's':
					if (matches("trict", 3) && isTokenSeparatorChar(peekChar(peekPos + 8)))
					{
						peekPos += 7;
						return tk_restrict;
					}
					break;
				case 't':
					if (matches("urn", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_return;
					}
					break;
				case 'v':
					if (matches("oke", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_revoke;
					}
					break;
				}
				break;
			case 'i':
				if (matches("ght", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_right;
				}
				break;
			case 'o':
				if (matches("ws", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_rows;
				}
				break;
			}
			break;
		case 's':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'c':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'h':
					if (matches("ema", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_schema;
					}
					break;
				case 'r':
					if (matches("oll", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_scroll;
					}
					break;
				}
				break;
			case 'e':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'l':
					if (matches("ect", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_select;
					}
					break;
				case 'n':
					if (matches("sitive", 3) && isTokenSeparatorChar(peekChar(peekPos + 9)))
					{
						peekPos += 8;
						return tk_sensitive;
					}
					break;
				case 't':
					if (isTokenSeparatorChar(peekChar(peekPos + 3)))
					{
						peekPos += 2;
						return tk_set;
					}
					break;
				}
				break;
			case 'o':
				if (matches("me", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_some;
				}
				break;
			case 'q':
				if (matches("l", 2))
				{
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'e':
						if (matches("xception", 4) && isTokenSeparatorChar(peekChar(peekPos + 12)))
						{
							peekPos += 11;
							return tk_sqlexception;
						}
						break;
					case 's':
						if (matches("tate", 4) && isTokenSeparatorChar(peekChar(peekPos + 8)))
						{
							peekPos += 7;
							return tk_sqlstate;
						}
						break;
					case 'w':
						if (matches("arning", 4) && isTokenSeparatorChar(peekChar(peekPos + 10)))
						{
							peekPos += 9;
							return tk_sqlwarning;
						}
						break;
					}
				}
				break;
			case 'y':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'n':
					if (matches("onym", 3) && isTokenSeparatorChar(peekChar(peekPos + 7)))
					{
						peekPos += 6;
						return tk_synonym;
					}
					break;
				case 's':
					if (matches("tem", 3) && isTokenSeparatorChar(peekChar(peekPos + 6)))
					{
						peekPos += 5;
						return tk_system;
					}
					break;
				}
				break;
			}
			break;
		case 't':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("ble", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_table;
				}
				break;
			case 'e':
				if (matches("mporary", 2) && isTokenSeparatorChar(peekChar(peekPos + 9)))
				{
					peekPos += 8;
					return tk_temporary;
				}
				break;
			case 'h':
				if (matches("en", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_then;
				}
				break;
			case 'o':
				if (isTokenSeparatorChar(peekChar(peekPos + 2)))
				{
					peekPos++;
					return tk_to;
				}
				break;
			case 'r':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'a':
					if (matches("nslation", 3) && isTokenSeparatorChar(peekChar(peekPos + 11)))
					{
						peekPos += 10;
						return tk_translation;
					}
					break;
				case 'u':
					if (matches("e", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_true;
					}
					break;
				}
				break;
			}
			break;
		case 'u':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'n':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'd':
					if (matches("o", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_undo;
					}
					break;
				case 'i':
					switch (Character.toLowerCase(peekChar(peekPos + 3)))
					{
					case 'o':
						if (matches("n", 4) && isTokenSeparatorChar(peekChar(peekPos + 5)))
						{
							peekPos += 4;
							return tk_union;
						}
						break;
					case 'q':
						if (matches("ue", 4) && isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_unique;
						}
						break;
					}
					break;
				}
				break;
			case 'p':
				if (matches("date", 2) && isTokenSeparatorChar(peekChar(peekPos + 6)))
				{
					peekPos += 5;
					return tk_update;
				}
				break;
			case 's':
				switch (Character.toLowerCase(peekChar(peekPos + 2)))
				{
				case 'a':
					if (matches("ge", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_usage;
					}
					break;
				case 'e':
					if (matches("r", 3) && isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_user;
					}
					break;
				case 'i':
					if (matches("ng", 3) && isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_using;
					}
					break;
				}
				break;
			}
			break;
		case 'v':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'a':
				if (matches("lue", 2))
				{
					if (matches("s", 5))
					{
						if (isTokenSeparatorChar(peekChar(peekPos + 6)))
						{
							peekPos += 5;
							return tk_values;
						}
					}
					else if (isTokenSeparatorChar(peekChar(peekPos + 5)))
					{
						peekPos += 4;
						return tk_value;
					}
				}
				break;
			case 'i':
				if (matches("ew", 2) && isTokenSeparatorChar(peekChar(peekPos + 4)))
				{
					peekPos += 3;
					return tk_view;
				}
				break;
			}
			break;
		case 'w':
			switch (Character.toLowerCase(peekChar(peekPos + 1)))
			{
			case 'h':
				if (matches("ere", 2) && isTokenSeparatorChar(peekChar(peekPos + 5)))
				{
					peekPos += 4;
					return tk_where;
				}
				break;
			case 'i':
				if (matches("th", 2))
				{
					if (matches("o", 4))
					{
						if (matches("ut", 5) && isTokenSeparatorChar(peekChar(peekPos + 7)))
						{
							peekPos += 6;
							return tk_without;
						}
					}
					else if (isTokenSeparatorChar(peekChar(peekPos + 4)))
					{
						peekPos += 3;
						return tk_with;
					}
				}
				break;
			}
			break;
		case '}':
			// '}' counts only when a separator follows it.
			if (isTokenSeparatorChar(peekChar(peekPos + 1)))
				return tk_SUBST_CLOSE;
			break;
		}
		return 0;
	}


	/**
	 * Compares the source case-sensitively with each entry in order; the first entry fully matched
	 * and followed by a separator wins. peekPos moves to its last character and extensionOffset
	 * records the entry's index. Every entry returns the same tokenBase, so getExtensionOffset()
	 * tells them apart. A null list or an entry of length 0 never matches. Example: "int" against
	 * "int)" advances peekPos by 2; against "integer" it does not match.
	 */
	private int		scanSyntaxExtension(char[][] fields, int tokenBase)
	{
	 	if (fields == null)
	 		return -1;
	 		
	 	for (int i = 0; i < fields.length; i++)
		{
        	int n = fields[i].length;
  			int c = peekChar(peekPos);
    		int	j = 0;
    		int k = peekPos;
     		while (j < fields[i].length && c == fields[i][j])
     		{
     			if (++j >= n && isTokenSeparatorChar(peekChar(k + 1)))
       			{
	       			peekPos += n - 1;
    	   			extensionOffset = i;
    	   			return tokenBase;
    	   		}
    	   		c = peekChar(++k);
    	   	}
		}
		return -1;
	}
	

	/**
	 * Identifiers run up to the next separator character. One opened by '"' or '`' may also
	 * contain spaces, but not tabs or line breaks, and ends on a matching closing quote that is
	 * part of the token. Otherwise peekPos steps back to the last identifier character. Example:
	 * "my col" at 0 to 7 ends with peekPos on the quote at 7. An unterminated quoted name stops at
	 * the next other separator or EOF without an error.
	 */
	private int scanIdentifier(char firstChar)
	{
		boolean	includeSpace = firstChar == '\"' || firstChar == '`';
		char	c;
		do peekPos++; while (!isTokenSeparatorChar(c = peekChar(peekPos))
								|| includeSpace && c == ' ');
        
		if (peekChar(peekPos) != firstChar)
        	peekPos--;
        return tk_identifier;
	}

	
	/**
	 * Called with peekPos on '$' and '{' right after it. It looks ahead on the same line for the
	 * closing '}' without consuming that text. On success only "${" is taken, with peekPos on '{',
	 * which is the same token tk_SUBST_OPEN that doScanToken returns. A line break or EOF before '}', or a
	 * second ',' inside the braces, makes everything up to where the look-ahead stopped the error
	 * token tk_ERROR with a message. With evalMultipleTokens false the look-ahead stops at the '{', so
	 * "${" is always accepted.
	 */
	private int scanSubstitution(char c)
	{
		boolean	typeSpec = false;
		int		result = tk_SUBST_OPEN;
		String	errorMsg = null;
		int		pos = 0;
       	
		while (true)
		{
       		// pos is the offset from '$'; the first read, at pos 1, is the '{'.
       		c = peekChar(peekPos + ++pos);
       		if (c == (char) -1 || isLineBreakChar(c))
       		{
       			errorMsg = CoreMessages.getString("BaseScanner.3"); //$NON-NLS-1$
				result = tk_ERROR;
				break;
			}

        	if (c == ',')
       		{
       			if (typeSpec)
       			{
       				errorMsg = CoreMessages.getString("BaseScanner.4"); //$NON-NLS-1$
					result = tk_ERROR;
					continue;
				}
				typeSpec = true;
				continue;
			}

			if (c == '}' || !evalMultipleTokens)
				break;
		}

		if (result != tk_ERROR)
			peekPos++;
		else
		{
			error = errorMsg;
			peekPos += pos;
		}
			

    	return result;
	}

	
	/**
	 * scans a decimal or hexadecimal number literal
	 */
	private int scanNumLiteral(char c)
	{
		int n = 0;
		int sepRead = 0;
		
		//hex check
        if (c == '0')
        {
            char c1 = peekChar(++peekPos);
            // OR-ing with 32 maps 'X' (88) to 'x' (120), so both "0x" and "0X" start a hex
            // literal. evaluateHexNumber starts with peekPos on the 'x'.
            if ((c1 | 32) == 120)
            	return evaluateHexNumber();
            peekPos--;
		}

		// Digits are counted in n and dots in sepRead; a second dot ends the loop with sepRead at
		// 2. The loop always reads one character past the literal, and the decrement below gives
		// it back.
		while (Character.isDigit(c) && ++n > 0 || c == '.' && 
				++sepRead == 1)
			c = peekChar(++peekPos);

		peekPos--;
		// A dot without digits, including the first dot of "..", is the token tk_DOT.
		if (n == 0 && sepRead > 0)
			return tk_DOT;
		
		// A valid literal has at least one digit, at most one dot and a separator after it.
		// "12.5)", "12." and ".5" give tk_unsigned_num_lit; "1.2.3" and "12ab" give the error token.
		if (sepRead < 2 && n > 0 && isTokenSeparatorChar(c))
			return tk_unsigned_num_lit;

		error = CoreMessages.getString("BaseScanner.5"); //$NON-NLS-1$
		return tk_ERROR;
	}
	
	
	/**
	 * Reads hex digits of either case after the 'x'. With none, "0x" is the error token; otherwise
	 * it returns tk_hex_string_lit with peekPos on the last digit. The character after the digits is not checked,
	 * so "0x1g" gives tk_hex_string_lit for "0x1" and a separate token for "g".
	 */
	private int	evaluateHexNumber()
	{
		int	start = peekPos;
		char c;
		char C;
		do
		{
			c = peekChar(++peekPos);
			C = Character.toUpperCase(c);
		}         	
    	while (Character.isDigit(c) || C == 'A' || C == 'B'
					|| C == 'C' || C == 'D' || C == 'E' || C == 'F');

		if (--peekPos == start)
		{
			error = CoreMessages.getString("BaseScanner.6"); //$NON-NLS-1$
			return tk_ERROR;
		}

		return tk_hex_string_lit; 
	}
                

    /**
     * The EOF marker and whitespace also end tokens. Characters not listed, such as '$', '!', '{'
     * or '_', stay inside identifiers, while '.' splits "a.b" into three tokens.
     */
    protected	boolean isTokenSeparatorChar(char c)
    {
    	if (c == (char) -1
    				|| Character.isWhitespace(c)
                    || isTokenSeparatorNotWhitespaceChar(c))
        	return true;
		return false;
	}


    private	boolean isTokenSeparatorNotWhitespaceChar(char c)
    {
    	// identifiers are not allowed to contain these chars
    	if (c == '(' || c == ')' || c == ']' || c == '[' || c == ',' || c == '.'
				|| c == '+' || c == '-' || c == '*' || c == '/' || c == '<'
				|| c == '>' || c == '=' || c == '\"' || c == '`' || c == '\''
				|| c ==':' || c ==';' || c =='}')
        return true;
		return false;
	}

	
    /**
     * Counts a line in peekLine whenever it returns true, also for the EOF marker, so it must be
     * called only once per character.
     */
    private	boolean isLineBreakChar(char c)
    {
        if ((c == (char) -1 || c == '\n') && ++peekLine > 0)
        	return true;
		return false;
	}

	
	/**
	 * Compares the source starting at <code>peekPos + offset</code>
	 * case insensitively with <code>string</code>, which must be
	 * given in lower case.
	 */
	protected boolean matches(String string, int offset)
	{
		// Reads through peekChar, so a comparison running past the end meets the EOF marker and
		// fails instead of throwing.
		int i = 0;
		int n = string.length();
		while (i < n)
		{
			if (Character.toLowerCase(peekChar(peekPos + offset)) != string.charAt(i))
				return false;
			i++;
			offset++;
		}
		return true;
	}
    
    
	/**
	 * Debugging view: the source with the current token framed by markers. Before any token has
	 * been read it shows the whole source after the markers; once the token start is past the end
	 * it shows the source followed by ">EOF<".
	 */
	public String toString()
	{
		if (buf == null)
			return "empty";
		
		if (currentSourceStart >= buf.length)
			return new String(buf) + ">EOF<";

		StringBuffer	sb = new StringBuffer();
		
		if (currentSourceStart > 0)
			sb.append(new String(buf, 0, currentSourceStart));

		sb.append("\n----here we are----->");

		if (currentSourceStart >= 0 && currentSourceEnd >= 0)
			sb.append(new String(buf, currentSourceStart, currentSourceEnd - currentSourceStart + 1));

		sb.append("<-------\n");
			
       	if (currentSourceEnd == - 1)
        	sb.append(buf);
        else
        	if (currentSourceEnd < buf.length - 1)
            	sb.append(new String(buf, currentSourceEnd + 1, buf.length - currentSourceEnd - 1));
        return sb.toString();
    }
    

	/**
	 * Returns the name, without its "tk_" prefix, of the Tokens constant whose value equals kind,
	 * or null if none does. With duplicate values the first field found wins, and reflection does
	 * not guarantee the field order.
	 */
	static String getName(int kind)
	{
		Field[] fields = Tokens.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			try {
				String name = fields[i].getName();
				if (name != null && name.startsWith("tk_") 
						&& kind == fields[i].getInt(null))
						return name.substring(3);
			} 
			catch (IllegalAccessException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return null;
	}

}
