package util.components.parsing;

import app.de.RvDEBase;
import app.de.RvDENode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvSystemDef;
import util.config.RvConfigCustomProperties;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class ParserRules {

	//
	// Nested definitions.
	//

	enum BlockResult {
		/**
		 * FAILED stops parsing. SUCCESS means the token was consumed. STEP_IN means a block ended
		 * on a middle keyword and the next branch must be opened. UNHANDLED means nothing consumed
		 * the token.
		 */
		FAILED,
		SUCCESS,
		STEP_IN,
		UNHANDLED;
	}

	/**
	 * Only instantiate blocks compare words with this directly. Other blocks end through
	 * ParsedBlock.getClose.
	 */
	public static final String BLOCK_END = "end";

	//	
	// Member variables.
	//	Transient.
	//

	@NotNull
	protected Deque<TokenizerCloseable> m_qTokenizers = new ArrayDeque<>();
	@NotNull
	protected ParserResults<IRvPropertyProvider> m_results;
	/**
	 * Words nobody handled. The last one appears in the missing-operand error.
	 */
	private Deque<IElementCode> m_qSkipped = new ArrayDeque<>();
	/**
	 * Values parsed but not yet used. Consumers take the newest one from the end.
	 */
	private Deque<IElementCode> m_qParsed =  new ArrayDeque<>();
	/**
	 * Set by isEnd after a middle keyword and cleared by consumeStepIn.
	 */
	private ParsedBlock m_stepIn = ParsedBlock.UNDEFINED;
	protected int m_iVerbosity = 1;

	//
	// Output
	//

	@NotNull
	protected Map<String, IElementCode> m_mAliases = new HashMap<>();
	@NotNull
	private List<RvCustomProperty> m_vAttributes = new ArrayList<>();
	/**
	 * Default used when no version keyword appears.
	 */
	@NotNull
	private String m_sVer = "0.9";

	/**
	 * @return
	 */
	public NodeRule getNode() {
		return getResults().getNode();
	}
	
	public boolean setNode(NodeRule node) {
		return m_results.setNode(node);
	}

	/**
	 * @return
	 */
	@NotNull
	public NodeRule getRoot() {
		return getResults().getRoot();
	}

	/**
	 * @return
	 */
	public boolean isEmpty() {
		return getResults().isEmpty();
	}

	/**
	 * @return
	 */
	protected boolean hasTokenizer() {
		return !m_qTokenizers.isEmpty();
	}

	@Nullable
	protected StreamTokenizer getTokenizer() {
		return hasTokenizer() ? m_qTokenizers.getLast() : null;
	}
	/**
	 * @return
	 */
	protected int getLineNum() {
		// Returns -1 once all tokenizers are popped, e.g. after close.
		return hasTokenizer() ? getTokenizer().lineno() : -1;
	}

	/**
	 * @return
	 */
	protected ParsedBlock consumeStepIn() {
		// One-shot: reading the flag resets it, so it affects only the next block opened.
		ParsedBlock temp = m_stepIn;
		m_stepIn = ParsedBlock.UNDEFINED;
		return temp;
	}

	/**
	 * @return
	 */
	@NotNull
	public Map<String, IElementCode> getAliases() {
		return m_mAliases;
	}

	/**
	 * @return
	 */
	public List<RvCustomProperty> getAttributes() {
		return m_vAttributes;
	}

	/**
	 * @return
	 */
	@NotNull
	public ParserResults<IRvPropertyProvider> getResults() {
		return m_results;
	}

	/**
	 * @return
	 */
	@NotNull
	protected Deque<ParsedBlockInfo> getStack() {
		return m_results.getStack();
	}

	/**
	 * @param e
	 */
	protected void setException(Exception e) {
		m_results.setException(e);
	}

	/**
	 * @return
	 */
	protected boolean hasException() {
		return m_results.hasException();
	}

	/**
	 * @param eBlock
	 * @return
	 */
	protected ParsedBlockInfo addStack(@NotNull ParsedBlock eBlock) {

		ParsedBlockInfo info = new ParsedBlockInfo(eBlock, getLineNum());
		getStack().addFirst(info);
		if (m_iVerbosity > 2 && !info.getBlock().isCharToken())
			Rvlog.logger.debug(String.format("[%d : %d] Stepping into block \"%s\"", getLineNum(),
				getStack().size(), info.getBlock().getOpen()));
		return info;
	}

	protected void removeStack() {

		// The head of the stack is the innermost block, and the logged depth is the one before
		// removal.
		ParsedBlockInfo info = getStack().removeFirst();
		if (m_iVerbosity > 2 && !info.getBlock().isCharToken())
			Rvlog.logger.debug(String.format("[%d : %d] Stepping out of block \"%s\"", getLineNum(),
				getStack().size() + 1, info.getBlock().getOpen()));
	}

	/**
	 * @param reader
	 * @param fileSource
	 */
	protected ParserRules(@NotNull Reader reader, @Nullable File fileSource) {

		Objects.requireNonNull(reader);
		m_results = new ParserResults<>(fileSource);
		pushReader(reader);
	}

	/**
	 * @param fileRead
	 */
	@NotNull
	public static ParserRules parse(@NotNull File fileRead) {

		Rvlog.logger.info("Parsing rules file: " + fileRead);
		// Returns null on any error opening the file or on an uncaught parse error. Tokenizer I/O
		// errors are kept in the results instead.
		try (Reader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(fileRead), RvSystemDef.defaultFileEncoding))) {

			return parse(reader, fileRead);
		}
		catch (Exception ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		return null;
	}

	/**
	 * Read rules from a stream which is a resource in binary form.
	 * 
	 * @param fileSource
	 * @return
	 */
	@Nullable
	public static ParserRules parseResource(File fileSource) {

		Rvlog.logger.info("Parsing internal rules file: " + fileSource);
		try (InputStream strFile = StreamResource.read(StreamResource.Source.GENERIC, fileSource.toPath())) {
			return parse(strFile, fileSource);
		}
		catch (Exception ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		return null;
	}

	public static ParserRules parse(@NotNull InputStream strIn, @Nullable File fileSource) {

		try (Reader reader = new BufferedReader(new InputStreamReader(strIn, RvSystemDef.defaultFileEncoding))) {
			return parse(reader, fileSource);
		}
		catch (Exception ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		return null;
	}

	public static ParserRules parse(String sText) {

		// With no fileSource, imports are found only relative to the working directory. Both
		// IOUtils.toInputStream(String) and this InputStreamReader use the platform default
		// charset.
		try (Reader reader = new InputStreamReader(IOUtils.toInputStream(sText))) {
			return parse(reader, null);
		}
		catch (Exception ex) {
			Rvlog.logger.debug(Rvlog.toString(ex));
		}
		return null;
	}

	/**
	 * @param reader
	 * @return
	 */
	@NotNull
	protected static ParserRules parse(Reader reader, @Nullable File fileSource) {

		ParserRules parser = new ParserRules(reader, fileSource);
		// Neither level turns on the output gated on m_iVerbosity > 2.
		parser.m_iVerbosity = RvDebug.isDevelopmentEnvironment() ? 2 : 1;
		try {
			// Only IOException is stored in the results. Other exceptions reach the public parse
			// methods, which log them and return null.
			parser.compile();
		}
		catch (IOException e) {
			parser.getResults().setException(e);
		}
		finally {
			// Closes every tokenizer still on the stack, including ones left by imports when parsing
			// stopped early.
			parser.close();
		}
		return parser;
	}

	/**
	 * Push another input stream/reader onto the stack. Once this stream is complete then it
	 * automatically pops the previous stream and continues from there.
	 * 
	 * @param reader
	 * @return
	 */
	private TokenizerCloseable pushReader(Reader reader) {

		// The last tokenizer in m_qTokenizers is the current one. Imports push on top, and compile
		// pops at each end of file.
		TokenizerCloseable tokenizer = RvUtilParsing.createCStyleTokenizer(reader);
		m_qTokenizers.addLast(tokenizer);
		return tokenizer;
	}

	/**
	 * @return
	 */
	private TokenizerCloseable popTokenzier() {

		TokenizerCloseable tokenizer = m_qTokenizers.pollLast();
		tokenizer.close();
		return tokenizer;
	}

	protected void close() {

		while (!m_qTokenizers.isEmpty())
			popTokenzier();
	}

	/**
	 * @return
	 * @throws IOException
	 */
	protected BlockResult compile() throws IOException {

		// Primes the tokenizer, since every branch of the loop expects a current token.
		nextToken();
		for (;;) {
			if (isEOF()) {
				// At the end of an imported file, drop its tokenizer and carry on with the file
				// that imported it. The end of the last file ends the loop.
				popTokenzier();
				if (hasTokenizer())
					continue;
			}
			else {
				BlockResult eRes = parseBlock(null);
				if (eRes != BlockResult.FAILED) {
					// A top-level token that nothing consumed is logged and skipped, and parsing
					// carries on.
					if (eRes == BlockResult.UNHANDLED)
						unhandledWord();
					nextToken();
					continue;
				}
				// Keep the first recorded error, and add a generic one only when the failing step
				// left none.
				if (!hasException()) {
					if (getLineNum() == 1)
						setException(new ParsingException(String.format("File is missing? %s", getResults().getFileSource()),
							getLineNum()));
					else
						setException(new ParsingException(String.format("Unknown error occurred"), getLineNum()));
				}
			}
			break;
		}
		if (m_iVerbosity > 2 && !m_qSkipped.isEmpty())
			Rvlog.logger.error(String.format("Unhandled skipped keywords %s", m_qSkipped));
		// The result reflects every error recorded in m_results, not only the outcome of the loop.
		return publish();
	}

	public void unhandledWord() {
		
		if (isEOL())
			return;
		String sUnknown;
		// Ordinary character tokens have no sval, so the character is taken from the token type.
		if (getTokenizer().sval == null) {
			char ch = (char) getTokenizer().ttype;
			sUnknown = Character.toString(ch);
			Rvlog.logger.warn(String.format("[%d] Skipping unknown character token '%s'", getLineNum(), sUnknown));
		}
		else {
			sUnknown = getTokenizer().sval;
			Rvlog.logger.warn(String.format("[%d] Skipping unknown word: \"%s\"", getLineNum(), sUnknown));
		}
		m_qSkipped.addLast(new ElementCodeWord(sUnknown));
	}

	/**
	 * @return
	 * @throws IOException
	 */
	protected int nextToken() throws IOException {

		return getTokenizer().nextToken();
	}

	/**
	 * @return
	 */
	protected boolean isEOL() {

		if (getTokenizer().ttype == '\n')
			return true;
		return false;
	}

	/**
	 * @return
	 */
	protected boolean isEOF() {

		if (getTokenizer().ttype == StreamTokenizer.TT_EOF)
			return true;
		return false;
	}

	/**
	 * @return
	 */
	protected boolean hasLine() {

		if (isEOL() || isEOF())
			return false;
		return true;
	}

	/**
	 * @return
	 * @throws IOException
	 */
	@Nullable
	private String getNextToken() throws IOException {

		nextToken();
		return getTokenizer().sval;
	}

	/**
	 * We are looking for symbols which might denote a new sub-block of code to a) put in a new parser stack and b) enclosed in my own type
	 * of parentheses. We might never find a simple word, such as a keyword, and in this case we just continue to process the whole line.
	 * 
	 * @param info
	 * @return
	 * @throws IOException
	 */
	protected BlockResult parseBlock(ParsedBlockInfo info) throws IOException {

		// Line ends and end of file carry no content, so they are left to the caller.
		if (getTokenizer().ttype == StreamTokenizer.TT_EOF || getTokenizer().ttype == '\n')
			return BlockResult.UNHANDLED;

		// Literal quoted word?
		BlockResult eRes = parseQuotedLiteral();
		// Quoted text is tried first, so a quoted word that equals a keyword or opening word stays
		// a literal.
		if (eRes != BlockResult.UNHANDLED)
			return eRes;

		String sKey = getTokenizer().sval;
		// else Maybe it's a new word hinting at a valid block?
		for (;;) {
			// A branch closed by a middle keyword returns STEP_IN, and the next branch is opened
			// at once. This repeats for each middle keyword in a chain.
			eRes = stepIn(info, sKey);
			if (eRes != BlockResult.STEP_IN)
				return eRes;
			if (m_iVerbosity > 1)
				Rvlog.logger.debug(String.format("[%d : %d] Opening a MIDDLE branch with implied open", getLineNum(), getStack().size()));
		}
	}

	/**
	 * @return
	 */
	public BlockResult parseQuotedLiteral() {

		if (getTokenizer().ttype != '"' && !"".equals(getTokenizer().sval))
			return BlockResult.UNHANDLED;
		m_qParsed.addLast(new ElementCodeWord(getTokenizer().sval));
		return BlockResult.SUCCESS;
	}

	/**
	 * @param eBlock
	 * @throws IOException
	 */
	private BlockResult parseKnownBlock(ParsedBlock eBlock) throws IOException {

		BlockResult bSuccess;
		// The block is pushed before its parser runs, so nested blocks and log messages see the
		// right depth.
		ParsedBlockInfo info = addStack(eBlock);
		switch (eBlock) {
			case CONDITION:
				bSuccess = parseCondition(info);
				break;
			case LOOP:
				bSuccess = parseLoop(info);
				break;
			case INSTANTIATE:
				bSuccess = parseInstantiate(info);
				break;
			case PARENTHESIS:
				bSuccess = parseList(info, ParsedBlock.PARENTHESIS);
				break;
			case ARRAY:
				bSuccess = parseList(info, ParsedBlock.ARRAY);
				break;
			default:
				bSuccess = BlockResult.FAILED;
				Rvlog.logger.error("Unhandled block type: " + eBlock);
				break;
		}
		// On failure the entry is not removed from the stack.
		if (bSuccess == BlockResult.FAILED)
			return BlockResult.FAILED;
		removeStack();
		return bSuccess;
	}

	/**
	 * Generic and pretty flexible block parser in which a sub-class supplies most of the processed tokens after this method skims through
	 * the common ones such as block delimiter start and finish tokens.
	 * 
	 * @param info
	 * @param r
	 * @return
	 */
	private BlockResult parseCommon(ParsedBlockInfo info, Supplier<BlockResult> r) throws IOException {
		BlockResult eRes, eResCustom;
		for (;;) {
			String sWord = getNextToken();
			// Blank lines inside a block are ignored.
			if (isEOL())
				continue;
			// End of file inside a block is an error, even in an imported file, because only
			// compile pops tokenizers.
			if (isEOF()) {
				setException(new ParsingException(
					String.format("Unexpected end of file while looking for end of %s block.", info.getBlock().name()), getLineNum()));
				return BlockResult.FAILED;
			}
			eRes = isEnd(sWord, info.getBlock());
			// STEP_IN is passed up so the caller opens the next branch.
			if (eRes == BlockResult.SUCCESS || eRes == BlockResult.STEP_IN)
				return eRes;
			//
			// Stop looking for start or end and allow the custom rule parse one line or so.
			//
			eRes = parseBlock(info);
			if (eRes == BlockResult.FAILED)
				return eRes;
			eResCustom = r.get();
			if (eResCustom == BlockResult.FAILED)
				return eResCustom;
			// Only a token that neither the generic nor the custom step consumed is logged and
			// recorded in m_qSkipped.
			if (eResCustom == BlockResult.UNHANDLED && eRes == BlockResult.UNHANDLED)
				unhandledWord();
		}
	}

	/**
	 * Does the supplied word mark the end of a block?
	 * 
	 * NOTE: When the word is a middle keyword, the token after it is only peeked at and then pushed back.
	 * 
	 * @param sWord
	 * @param block
	 * @return
	 * @throws IOException
	 */
	private BlockResult isEnd(String sWord, ParsedBlock block) throws IOException {

		// A block ends on its closing word or, for character blocks, on its closing character
		// token.
		if (block.getClose().equals(sWord) || getTokenizer().ttype == block.getCloseChar())
			return BlockResult.SUCCESS;
		else if (block.getMiddles().contains(sWord)) {
			nextToken();
			BlockResult eRes;
			// If the next word is the block's own opening word, this branch closes normally and
			// that word opens the next block. Otherwise STEP_IN asks the caller to open the next
			// branch with an implied opening word.
			if (!block.getOpen().equals(getTokenizer().sval))
				eRes = BlockResult.STEP_IN;
			else
				eRes = BlockResult.SUCCESS;
			m_stepIn = block;
			// StreamTokenizer keeps only one pushed-back token, so no other push back may happen
			// before the caller's next read.
			pushBack();
			return eRes;
		}
		return BlockResult.UNHANDLED;
	}

	private void pushBack() {

		getTokenizer().pushBack();
	}

	/**
	 * @param info
	 * @param sWord
	 * @return
	 * @throws IOException
	 */
	private BlockResult stepIn(ParsedBlockInfo info, String sWord) throws IOException {

		BlockResult eRes;
		ParsedBlock block = shouldStepIn(sWord);
		eRes = BlockResult.UNHANDLED;
		// A recognised opening token starts a nested block. Otherwise the word is tried as a
		// keyword, alias or method.
		if (block != ParsedBlock.UNDEFINED)
			eRes = parseKnownBlock(block);
		// The block just parsed ended on a middle keyword, so a second block of the same type is
		// opened for the following branch.
		if (eRes == BlockResult.STEP_IN)
			eRes = parseKnownBlock(block);
		else if (eRes == BlockResult.UNHANDLED)
			eRes = parseOther(info);
		return eRes;
	}

	/**
	 * Detect whether we should step into a sub-block and handle the current word.
	 * 
	 * @param sWord
	 * @return
	 */
	public ParsedBlock shouldStepIn(String sWord) {

		// Single-character openings are compared with the token type, because StreamTokenizer
		// reports ordinary characters there with sval null. Longer openings are compared with the
		// word. The first match in declaration order wins.
		for (ParsedBlock block: ParsedBlock.values())
			if (block.getOpen().length() == 1) {
				if (getTokenizer().ttype == block.getOpenChar())
					return block;
			}
			else {
				if (block.getOpen().equals(sWord))
					return block;
			}
		return ParsedBlock.UNDEFINED;
	}

	/**
	 * 
	 * @param node
	 */
	protected boolean stepIntoNewNode(@NotNull NodeRule node) {
		getNode().addChild(node);
		return setNode(node);
	}

	protected boolean stepOutOfNode() {
		return setNode((NodeRule) getNode().getParent());
	}

	/**
	 * Based on the element type return the "final" element to use in an assignment/comparison/etc.
	 * 
	 * @param elem
	 * @param prov
	 * @return
	 */
	@NotNull
	public static IElementCode eval(@Nullable IElementCode elem, IRvPropertyProvider prov) {

		// A null element evaluates to an empty word.
		if (elem == null)
			return new ElementCodeWord("");
		// With no provider there is no run-time evaluation, and arrays are returned as they are.
		if (prov == null || elem.isArray())
			return elem;
		ElementCodeMethod method = elem.parseTokensAsMethod();
		// Elements that are not method calls are already final values.
		if (method == null || method.isEmpty())
			return elem;
		String sKey = method.getWord();
		List<IElementCode> vParams = method.getList();
		RunTimeMethod eMethod = RunTimeMethod.find(sKey);
		if (eMethod == null) {
			Rvlog.logger.error(String.format("Unrecognized run-time method: %s", sKey));
			return elem;
		}
		switch (eMethod) {
			case NAME: // Special case since don't have an actual property called "name".
				return getName(prov, vParams);
			case PROP:
				return getProp(prov, vParams);
			case PROP_ANCESTOR:
				return getPropAncestor(prov, false, vParams);
			case PROP_ANCESTOR_IF_UNSET:
				return getPropAncestor(prov, true, vParams);
			case PATH:
				return getPath(prov, vParams);
			default:
				Rvlog.logger.error(String.format("Unhandled run-time method: %s", elem));
				break;
		}
		return elem;
	}

	/**
	 * @param prov
	 * @param vParams
	 * @return
	 */
	private static IElementCode getName(IRvPropertyProvider prov, List<IElementCode> vParams) {

		// "name" takes no parameters.
		if (vParams.isEmpty()) {
			return getProp(prov, RvDEBase.BaseProperty.NAME);
		}
		return null;
	}

	/**
	 * @param prov
	 * @param vParams
	 * @return
	 */
	@NotNull
	protected static IElementCode getProp(IRvPropertyProvider prov, List<IElementCode> vParams) {
		if (prov == null) {
			Rvlog.logger.error(String.format("Cannot obtain property \"%s\" of NULL provider.", vParams));
			return new ElementCodeWord("");
		}
		if (vParams.size() < 1) {
			Rvlog.logger.error(String.format("Missing expected params: ", vParams));
			return new ElementCodeWord("");
		}
		// The first parameter names the property, resolved through the current rule manager for
		// this provider. An unknown property gives an empty word.
		String sProp = vParams.get(0).getWord();
		IProperty prop = RvRuleManager.getCurrent().find(sProp, prov);
		if (prop == null)
			return new ElementCodeWord("");
		return getProp(prov, prop);
	}

	/**
	 * @param prov
	 * @param prop
	 * @return
	 */
	private static IElementCode getProp(IRvPropertyProvider prov, IProperty prop) {
		if (prop == null) {
			Rvlog.logger.error(String.format("Could not find property \"%s\" of provider \"%s\"", prop, prov.getValue(RvDEBase.BaseProperty.NAME)));
			return null;
		}
		Object val = prov.getValue(prop);
		String sVal;
		// A null value is rendered as the word "NULL", so it can be compared with that literal.
		if (val == null)
			sVal = "NULL";
		else if (val instanceof String) {
			sVal = (String) val;
		}
		else {
			sVal = val.toString();
		}
		ElementCodeWord el = new ElementCodeWord(sVal);
		return el;
	}

	/**
	 * Obtain the path of a node as a list, either of names ("NAME") or of types ("TYPE").
	 * 
	 * @param prov
	 * @param vParams
	 * @return
	 */
	@NotNull
	private static IElementCode getPath(IRvPropertyProvider prov, List<IElementCode> vParams) {

		if (RvUtil.isNullOrEmpty(vParams))
			return new ElementCodeList('/', new String[0]);
		RvDENode.NodeProperty eProp;
		// "NAME" gives the names along the path and "TYPE" the types. Any other parameter gives an
		// empty list.
		if (vParams.isEmpty() || "NAME".equals(vParams.get(0).getWord()))
			eProp = RvDENode.NodeProperty.PATH_NAME;
		else if ("TYPE".equals(vParams.get(0).getWord()))
			eProp = RvDENode.NodeProperty.PATH_TYPE;
		else
			return new ElementCodeList('/', new String[0]);
		Object oPath = prov.getValue(eProp);
		List<String> vPath = null;
		// A Path is split into its name elements, e.g. a/b/c gives [a, b, c].
		if (oPath instanceof Path) {
			vPath = new ArrayList<>();
			for (Path part: (Path) oPath)
				vPath.add(part.toString());
		}
		else if (oPath instanceof List) {
			try {
				@SuppressWarnings("unchecked")
				List<String> temp = (List<String>) oPath;
				vPath = temp;
			}
			catch (Exception ex) {
				Rvlog.logger.error(Rvlog.toString(ex));
			}
		}
		else {
			Rvlog.logger.debug("Unrecognized path list: " + oPath);
		}
		return new ElementCodeList('/', vPath);
	}

	/**
	 * Obtain a particular property from an ancestor of a node.
	 * 
	 * @param prov
	 * @param bIfUnset only look at the ancestors when the property is unset on the node itself
	 * @param vParams
	 * @return
	 */
	@NotNull
	private static IElementCode getPropAncestor(IRvPropertyProvider prov, boolean bIfUnset, List<IElementCode> vParams) {

		// Parameters are the property to return, the property to test, then one or more values to
		// match. Fewer than 3, or a provider that is not an RvDENode, give an empty word.
		ElementCodeWord el = new ElementCodeWord("");
		int i = 0;
		if (!(prov instanceof RvDENode) || vParams.size() < 3)
			return el;
		// Determine which property to get from the ancestor.
		IProperty propGet = RvRuleManager.getCurrent().find(vParams.get(i++).getWord(), prov);
		if (propGet == null)
			return el;
		// With bIfUnset, a non-empty value on the node itself wins and no ancestor is consulted.
		if (bIfUnset) {
			String sValue = prov.getValueAsString(propGet);
			if (!RvUtil.isNullOrEmpty(sValue)) {
				el.setWord(sValue);
				return el;
			}
		}
		// Determine which property to look for in the ancestors for a match value.
		String sPropUp = vParams.get(i++).getWord();
		IProperty propUp = RvRuleManager.getCurrent().find(sPropUp, prov);
		if (propUp == null)
			return el;
		// The value(s) to match in an ancestor property.
		List<String> vAncestors = new ArrayList<>(vParams.size() - 1);
		for (int j = i; j < vParams.size(); j++)
			vAncestors.add(vParams.get(j).getWord());
		// The search starts at the node itself and stops at the first node whose tested property
		// equals any match value. Example: (colour, kind, box, crate) returns the colour of the
		// nearest node, self included, whose kind is box or crate.
		for (RvDENode node = (RvDENode) prov; node != null; node = node.getParent()) {
			String sVal = node.getValueAsString(propUp);
			if (vAncestors.contains(sVal)) {
				el.setWord(node.getValueAsString(propGet));
				break;
			}
		}
		return el;
	}

	// ===================
	// per-element parsing
	// ===================

	/**
	 * Conditionals can simply be a single operator like "true" or "false". But it can also be a larger operator chain like:
	 * 
	 * if
	 *   x == X and y == Y or z == false
	 * then (accept)
	 * end;
	 * 
	 * We parse each atom of the logic as a traditional boolean conjunction: left to right, and then join them together from left to
	 * right.
	 * 
	 * @param info
	 * @return
	 * @throws IOException
	 */
	protected BlockResult parseCondition(ParsedBlockInfo info) throws IOException {

		Deque<RuleCondition> vNodeConds = new ArrayDeque<>();
		RuleCondition.ConditionType eKey;
		// After a middle keyword, isEnd leaves m_stepIn at CONDITION. This branch is then an ELSE,
		// and the flag is cleared so a nested condition starts fresh.
		if (m_stepIn == ParsedBlock.UNDEFINED) {
			// For a fresh condition block, the type comes from the opening word.
			eKey = RuleCondition.ConditionType.find(getTokenizer().sval);
		}
		else if (m_stepIn == ParsedBlock.CONDITION) {
			consumeStepIn();
			eKey = RuleCondition.ConditionType.ELSE;
		}
		else {
			Rvlog.logger.error("Unknown step-in: " + m_stepIn);
			return BlockResult.FAILED;
		}
		RuleCondition nodeMainCond = new RuleCondition(getNode(), null, eKey);
		vNodeConds.addLast(nodeMainCond);
		// Actions and inner conditions parsed in this block attach to this condition until
		// stepOutOfNode.
		stepIntoNewNode(nodeMainCond);
		//
		// Each branch can have its own member conditions, which we keep separated until we join them afterwards in an AND/OR relationship.
		// Here we just store the deque of the current inner-condition(s) each in a different node, temporarily in an existing queue.
		//
		Deque<IElementCode> qConditions = new ArrayDeque<>();
		// Allow for a minimum predicate nested parse.
		Supplier<BlockResult> r = () -> {
			OperatorType eOperator;
			BlockResult bHandled;
			try {
				bHandled = BlockResult.UNHANDLED;
				// A value already parsed by parseBlock (literal, alias, list or run-time method)
				// is the left operand of the next operator.
				if (!m_qParsed.isEmpty()) {
					// This is the left side of the operator.
					qConditions.addLast(m_qParsed.pollLast());
					bHandled = BlockResult.SUCCESS;
				}
				else {
					// Start tracking a non-main part of the condition.
					String sWord = getTokenizer().sval;
					eOperator = OperatorType.find(sWord);
					if (eOperator != OperatorType.UNDEFINED) {
						// The operator reads its own right operand and sets the predicate of the
						// newest condition in vNodeConds.
						bHandled = operatorPredicate(eOperator, vNodeConds.getLast(), qConditions, false, info);
					}
					else {
						// Might we be starting a new sub-branch off the main condition above?
						RuleCondition.ConditionType eCond = RuleCondition.ConditionType.find(sWord);
						if (eCond == RuleCondition.ConditionType.OR || eCond == RuleCondition.ConditionType.AND) {
							// "and"/"or" start a new condition, whose predicate the following
							// operator sets. joinConditions later folds it into the main one.
							vNodeConds.addLast(new RuleCondition(getNode(), null, eCond));
							bHandled = BlockResult.SUCCESS;
						}
					}
				}
				if (bHandled != BlockResult.FAILED)
					return bHandled;
			}
			catch (IOException ex) {
				Rvlog.logger.error(Rvlog.toString(ex));
				bHandled = BlockResult.FAILED;
			}
			return bHandled;
		};
		BlockResult bSuccess = parseCommon(info, r);
		if (bSuccess != BlockResult.FAILED) {
			// Return to the enclosing node before joining, since joinConditions works from the
			// main condition's parent.
			stepOutOfNode();
			BlockResult bSuccessJoin = joinConditions(vNodeConds);
			if (bSuccessJoin != BlockResult.SUCCESS)
				return bSuccessJoin;
		}
		return bSuccess;
	}

	/**
	 * @param vNodeConds
	 * @return
	 */
	private BlockResult joinConditions(Deque<RuleCondition> vNodeConds) {

		RuleCondition condAppend;
		if (m_iVerbosity > 1 && vNodeConds.size() > 1)
			Rvlog.logger.debug(String.format("[%d] Joining %d conditions together.", getLineNum(), vNodeConds.size()));
		//
		// Now we detect any operators after the first condition which might link the first one to the others. Might
		// be AND or OR predicates.
		//
		if (vNodeConds.isEmpty())
			return BlockResult.FAILED;
		// Conditions are folded strictly left to right with no precedence, so "a and b or c"
		// becomes ((a && b) || c).
		RuleCondition condMain = vNodeConds.pollFirst();
		NodeRule parent = (NodeRule) condMain.getParent();
		while (!vNodeConds.isEmpty()) {
			condAppend = vNodeConds.pollFirst();
			// Both predicates are captured before setPredicate, so the new lambda calls the old
			// predicate rather than itself.
			Predicate<IRvPropertyProvider> pred1 = condMain.getPredicate();
			Predicate<IRvPropertyProvider> pred2 = condAppend.getPredicate();
			switch (condAppend.m_eType) {
				case AND:
					condMain.setPredicate((Predicate<IRvPropertyProvider>) (prov -> {
						return (pred1.test(prov) && pred2.test(prov));
					}));
					break;
				case OR:
					condMain.setPredicate((Predicate<IRvPropertyProvider>) (prov -> {
						return (pred1.test(prov) || pred2.test(prov));
					}));
					break;
				default:
					setException(
						new ParsingException("Invalid condition operator: " + condAppend.m_eType, getLineNum()));
					return BlockResult.FAILED;
			}
			// No longer needed since its information has been folded into the main condition.
			parent.removeChild(condAppend);
		}
		return BlockResult.SUCCESS;
	}

	/**
	 * Set up a logical operation either as a main control or within a conditional.
	 * 
	 * @param eOperator
	 * @param nodeCond
	 * @param qConditions
	 * @param bNot
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult operatorPredicate(OperatorType eOperator, RuleCondition nodeCond, Deque<IElementCode> qConditions, boolean bNot, ParsedBlockInfo info)
		throws IOException {

		BlockResult bHandled = BlockResult.UNHANDLED;
		switch (eOperator) {
			case UNDEFINED:
				break;
			case EQUALS:
				bHandled = equalityPredicate(nodeCond, bNot, qConditions, info);
				break;
			case IN:
				bHandled = inPredicate(nodeCond, bNot, qConditions, info);
				break;
			case CONTAINS:
				bHandled = containedPredicate(nodeCond, bNot, qConditions, info);
				break;
			case NOT:
				bHandled = notPredicate(nodeCond, qConditions, info);
				break;
			default:
				Rvlog.logger.error("Unhandled operator type: " + eOperator);
				break;
		}
		return bHandled;
	}

	/**
	 * @param nodeCond
	 * @param bNot
	 * @param qConditions
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult equalityPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {

		ConditionOperation condRunTime = new ConditionOperation(OperatorType.EQUALS, bNot);
		BlockResult eRes = getOperands(condRunTime, qConditions, info);
		if (eRes == BlockResult.FAILED)
			return eRes;
		if (!condRunTime.isValid()) {
			setException(new ParsingException("Expected a complete binary operator: " + condRunTime, getLineNum()));
			return BlockResult.FAILED;
		}
		final int iLine = getLineNum();
		// Runs at evaluation time, so the operands are resolved against the provider on every
		// test.
		nodeCond.setPredicate(prov -> {
			
			ConditionOperation condEval = ConditionOperation.getEvalClone(condRunTime, prov);			
			Boolean bResult;			
			if (condEval.m_op1.isWild() || condEval.m_op2.isWild()) {
				// Two wildcard operands cannot be matched, so the result is always false.
				if (condEval.m_op1.isWild() && condEval.m_op2.isWild()) {
					Rvlog.logger.error(String.format("Cannot equate two operands which BOTH have wildcards: %s == %s", condEval.m_op1, condEval.m_op2));
					return false;
				}
				// Wildcard matching expects the wildcard list as its second argument, so a
				// wildcard left operand is swapped over.
				if (condEval.m_op1.isWild())
					condEval.swap();
				// The whole concrete list must match, not just part of it.
				bResult = equalsWild(condEval.m_op1.getListAsStrings(), condEval.m_op2.getListAsStrings());				
			}
			else
				bResult = RvUtil.equalityCheck(condEval.m_op1, condEval.m_op2);
			if (bNot)
				bResult = !bResult;
			if (m_iVerbosity > 2)
				condEval.inspectResult(bResult, iLine);
			return bResult;
		});
		return BlockResult.SUCCESS;
	}

	/**
	 * @param nodeCond
	 * @param qConditions
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult notPredicate(RuleCondition nodeCond, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {

		// Set up the next operator and see if it will be a predicate-captured value.
		String sWord = getNextToken();
		// NOT must be followed by an operator word such as "equals". That operator is then built
		// with bNot set.
		if (sWord == null) {
			setException(new ParsingException("Missing operator after NOT.", getLineNum()));
			return BlockResult.FAILED;
		}
		OperatorType eOperator = OperatorType.find(sWord);
		return operatorPredicate(eOperator, nodeCond, qConditions, true, info);
	}

	/**
	 * @param nodeCond
	 * @param bNot
	 * @param qConditions
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult inPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {

		ConditionOperation cond = new ConditionOperation(OperatorType.IN, bNot);
		BlockResult eRes = getOperands(cond, qConditions, info);
		if (eRes != BlockResult.SUCCESS)
			return eRes;
		// "x in L" is stored as "L contains x" by swapping the operands.
		cond.swap();
		cond.m_eOperator = OperatorType.CONTAINS;
		return createPredicateContains(nodeCond, bNot, cond);
	}

	/**
	 * @param nodeCond
	 * @param bNot
	 * @param qConditions
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult containedPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {

		ConditionOperation cond = new ConditionOperation(OperatorType.CONTAINS, bNot);
		getOperands(cond, qConditions, info);
		return createPredicateContains(nodeCond, bNot, cond);
	}

	/**
	 * Return true if list 2 is contained somewhere within list 1. Note, this method is assumed to be called with neither op being a
	 * wildcard, or only the right op being a wildcard.
	 * 
	 * @param nodeCond
	 * @param bNot
	 * @param oper
	 */
	public BlockResult createPredicateContains(@NotNull RuleCondition nodeCond, boolean bNot, @NotNull ConditionOperation oper) {

		// Checked while parsing, so an incomplete operator fails the parse instead of failing on
		// every evaluation.
		if (!oper.isValid()) {
			setException(new ParsingException("Expected a complete binary operator: " + oper, getLineNum()));
			return BlockResult.FAILED;
		}
		final int iLine = getLineNum();
		nodeCond.setPredicate((prov) -> {
			try {
				// An exception during evaluation yields false even for a negated operator, because
				// bNot is applied inside doContains.
				return doContains(prov, bNot, oper, iLine);
			}
			catch (Exception ex) {
				Rvlog.logger.error(Rvlog.toString(ex));
			}
			return false;
		});
		return BlockResult.SUCCESS;
	}

	/**
	 * @param prov
	 * @param bNot
	 * @param cond
	 * @param iLine
	 * @return
	 */
	public boolean doContains(IRvPropertyProvider prov, boolean bNot, ConditionOperation cond, int iLine) {

		ConditionOperation condRunTime = ConditionOperation.getEvalClone(cond, prov);				
		boolean bResult;
		// A list on the left uses element or sublist matching. A word on the left uses substring
		// matching, e.g. "abc" contains "bc" is true.
		if (condRunTime.m_op1.isArray())
			bResult = doContainsRunTime(condRunTime, iLine);
		else if (!condRunTime.m_op1.isElement()) {
			Rvlog.logger.error(String.format("Expected a list/string before and after operator %s on line %d", condRunTime, iLine));
			return false;
		}
		else {
			if (condRunTime.m_op2.isArray()) {
				Rvlog.logger.error(String.format("Expected a string for 2nd operator: %s on line %d", condRunTime, iLine));
				return false;
			}
			IElementCode op1 = condRunTime.m_op1;
			IElementCode op2 = condRunTime.m_op2;
			bResult = op1.getWord().contains(op2.getWord());
		}
		if (bNot)
			bResult = !bResult;
		if (m_iVerbosity > 2)
			condRunTime.inspectResult(bResult, iLine);
		return bResult;
	}

	/**
	 * @param condRunTime
	 * @param iLine
	 * @return
	 */
	public boolean doContainsRunTime(ConditionOperation condRunTime, int iLine) {

		boolean bResult;
		if  (condRunTime.m_op1.isWild()) {
			Rvlog.logger.error(String.format("'contains' left operand cannot contain wildcards: %s", condRunTime.m_op1, iLine));
			return false;
		}
		// A single element matches when it equals any item, e.g. [a, b, c] contains b.
		if (condRunTime.m_op2.isElement()) {
			// Find one word/element somewhere in the tree.
			bResult = condRunTime.m_op1.getList().contains(condRunTime.m_op2);
		}
		else if (!condRunTime.m_op2.isArray()) {
			Rvlog.logger.error(String.format("Unexpected operator %s on line %d", condRunTime, iLine));
			return false;
		}
		else {
			// Wildcard lists go through containsWild. Plain lists must appear as one consecutive
			// run, so [a, b, c] contains [b, c] but not [a, c].
			if (condRunTime.m_op2.isWild()) {
				bResult = containsWild(condRunTime.m_op1.getListAsStrings(), condRunTime.m_op2.getListAsStrings());
			}
			else {
				// Search for a subtree somewhere in the tree.
				bResult = Collections.indexOfSubList(condRunTime.m_op1.getList(), condRunTime.m_op2.getList()) != -1;
			}
		}		
		return bResult;
	}

	/**
	 * Given two lists, one containing wildcards, determine whether the wildcard list matches somewhere within the concrete list.
	 * 
	 * @param vConcrete
	 * @param vWild
	 * @return
	 */
	public static boolean containsWild(List<String> vConcrete, List<String> vWild) {

		// bStar true and iIndexFinal 0 let the match start and end anywhere, so [x, a, b] contains
		// [a, b].
		boolean bRes = iterateConsecutive(vConcrete, vWild, true, 0);
		return bRes;
	}

	/**
	 * @param vConcrete
	 * @param vWild
	 * @return
	 */
	public static boolean equalsWild(List<String> vConcrete, List<String> vWild) {

		// bStar false and iIndexFinal equal to the concrete size make the match start at the first
		// item and cover the whole list. So [a, b] equals [a, ?] but not [a].
		boolean bRes = iterateConsecutive(vConcrete, vWild, false,  vConcrete.size());
		return bRes;
	}

	/**
	 * @param vConcrete
	 * @param vWild
	 * @param bStar
	 * @param iIndexFinal
	 * @return
	 */
	public static boolean iterateConsecutive(List<String> vConcrete, List<String> vWild, boolean bStar, int iIndexFinal) {

		// Walks both lists once, left to right, with no backtracking. "*" lets concrete items be
		// skipped until the next wild item matches, and "?" consumes exactly one concrete item.
		// bStar is the caller's starting state. iIndexFinal is how many concrete items must be
		// consumed for a match when no star is still pending.
		String sWild;
		int iWild, iConcrete;
		// Example: concrete [a, b, c], wild [a, *, c], bStar false, iIndexFinal 3. "a" matches,
		// "*" sets bStar, "b" is skipped and "c" matches, ending with iConcrete 3 and iWild 3, so
		// the result is true.
		for (iWild = iConcrete = 0; iWild < vWild.size(); ) {
			sWild = vWild.get(iWild);
			//
			// Optional wildcard list?
			//
			if ("*".equals(sWild)) {
				bStar = true;
				iWild++;
			}
			//
			// Mandatory wildcard word?
			//
			else if ("?".equals(sWild)) {
				iWild++;
				iConcrete++;
				// Equal to the size is allowed, so "?" may consume the last concrete item but not
				// one past it.
				if (iConcrete > vConcrete.size())
					return false;
				continue;
			}
			// The concrete list ran out while a plain wild item was pending. The final check then
			// fails because iWild has not reached the end.
			if (iConcrete >= vConcrete.size())
				break;
			// A match clears any pending star, so the following wild items must match
			// consecutively. With a leading star, [a, x, a, b] against [a, b] matches "a" at 0,
			// then stops on "x" and gives false.
			if (Objects.equals(sWild, vConcrete.get(iConcrete)))
				bStar = false;
			else if (!bStar)
				return false;
			// While a star is active, the same wild item is retried against the next concrete
			// item.
			if (!bStar)
				iWild++;
			iConcrete++;
		}
		// A pending star, or at least iIndexFinal consumed items, counts as a match, and every
		// wild item must have been used. For example, wild [a, *] against [a] is true.
		if ((bStar || iConcrete >= iIndexFinal) && iWild == vWild.size())
			return true;
		return false;
	}
	
	/**
	 * Pop the two operands of a binary operator from the stack and store in the current condition operator.
	 * 
	 * @param cond
	 * @param qConditions
	 * @param info
	 * @throws IOException
	 */
	public BlockResult getOperands(@NotNull ConditionOperation cond, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {

		// The left operand was queued by the condition supplier before the operator word was read.
		IElementCode op1 = qConditions.pollLast();
		if (op1 == null) {
			setException(new ParsingException("Unrecognized left-hand operator token: " + m_qSkipped.peekLast(), getLineNum()));
			return BlockResult.FAILED;
		}
		cond.m_op1 = op1;
		if (!m_qParsed.isEmpty())
			Rvlog.logger.debug("Queue is not empty! " + m_qParsed);
		// Move past the operator word so parseBlock sees the right operand.
		nextToken();
		BlockResult eRes = parseBlock(info);
		if (eRes != BlockResult.SUCCESS || m_qParsed.isEmpty())
			return eRes;
		// This is the right side of the operator.
		cond.m_op2 = m_qParsed.pollLast();
		if (!m_qParsed.isEmpty())
			Rvlog.logger.debug("Queue is not empty! " + m_qParsed);
		Rvlog.logger.debug(String.format("[%d] Found operation: %s %s %s", getLineNum(), cond.inspectOp1(), cond.m_eOperator.getKey(), cond.inspectOp2()));
		return BlockResult.SUCCESS;
	}

	/**
	 * @param info
	 * @throws IOException
	 */
	private BlockResult parseLoop(ParsedBlockInfo info) throws IOException {

		Supplier<BlockResult> r = () -> {
			return BlockResult.UNHANDLED;
		};
		return parseCommon(info, r);
	}

	// === Other ===

	/**
	 * @param info
	 * @throws IOException
	 */
	private BlockResult parseInstantiate(ParsedBlockInfo info) throws IOException {

		String sWord = getNextToken();
		if (sWord == null) {
			setException(new ParsingException("Missing " + ParsedBlock.INSTANTIATE.name() + " type after " + ParsedBlock.INSTANTIATE.getOpen(), getLineNum()));
			return BlockResult.FAILED;
		}
		BlockResult bSuccess;
		// Type names are upper-cased before lookup, and both spellings select attribute parsing.
		RvConfigCustomProperties.AttributeKey eKeyInstantiate = RvUtil.valueOf(RvConfigCustomProperties.AttributeKey.class, sWord.toUpperCase(), RvConfigCustomProperties.AttributeKey.UNDEFINED);
		switch (eKeyInstantiate) {
			case ATTRIBUTE:
			case ATTRIBUT:
				bSuccess = parseListOfKeyDelimVals('=');
				break;
			default:
				setException(new ParsingException("Unrecognized type to instantiate: " + sWord, getLineNum()));
				bSuccess = BlockResult.FAILED;
				break;
		}
		return bSuccess;
	}

	/**
	 * All of the values between an instantiate block until the ending "end" keyword.
	 * 
	 * @throws IOException
	 */
	private BlockResult parseListOfKeyDelimVals(char cDelim) throws IOException {

		// The first token after the type names the property. Key/value lines follow up to "end",
		// and the property is added only once "end" is reached.
		String sNameProp = getNextToken();
		RvCustomProperty propCustom = new RvCustomProperty(sNameProp);
		ElementCodeList elPair; // Format: <key> <delim=> <value...>
		for (;;) {
			String sWord = getNextToken();
			if (isEOL())
				continue;
			if (isEOF()) {
				setException(new ParsingException("Unepected end of file while looking for end of object instantiation.", getLineNum()));
				return BlockResult.FAILED;
			}
			else if (BLOCK_END.equals(sWord))
				break;
			elPair = parseKeyValuePair(cDelim);
			boolean bSuccess = true;
			if (elPair.size() <= 1)
				bSuccess = false;
			// Keys are matched in upper case, so their case in the file does not matter.
			RvConfigCustomProperties.AttributeKey eKey = bSuccess ? RvUtil.valueOf(RvConfigCustomProperties.AttributeKey.class, elPair.get(0).getWord().toUpperCase(), RvConfigCustomProperties.AttributeKey.UNDEFINED) : RvConfigCustomProperties.AttributeKey.UNDEFINED;
			if (!bSuccess || eKey == RvConfigCustomProperties.AttributeKey.UNDEFINED) {
				if (!hasException())
					setException(new ParsingException(String.format("Unknown key/value(s): %s", elPair), getLineNum()));
				return BlockResult.FAILED;
			}
			IElementCode el1 = elPair.get(1);
			List<String> vVals;
			// A single value is wrapped in a one-element list, so applyValue always receives a
			// list.
			if (el1.isWord()) {
				vVals = new ArrayList<>(1);
				vVals.add(el1.getWord());
			}
			else {
				vVals = el1.getListAsStrings();
			}
			eKey.applyValue(propCustom, vVals);
		}
		m_vAttributes.add(propCustom);
		return BlockResult.SUCCESS;
	}

	/**
	 * Obtain a single-token property key and its corresponding object value.
	 * 
	 * @param cDelim the delimiter expected between key and value
	 * @return
	 * @throws IOException
	 */
	@NotNull
	private ElementCodeList parseKeyValuePair(@NotNull char cDelim) throws IOException {

		// Expects "key = value" or "key = [list]". On error the partly filled pair is returned
		// with an exception set, and a size of 1 or less tells the caller it failed.
		ElementCodeList elPair = new ElementCodeList();
		String sKey = getTokenizer().sval;
		if (sKey == null) {
			setException(new ParsingException("Assignment error, was expecting non-null key.", getLineNum()));
			return elPair;
		}
		elPair.add(new ElementCodeWord(sKey));
		nextToken();
		if (getTokenizer().ttype != cDelim) {
			setException(new ParsingException("Assignment error, was expetcing '=': " + getTokenizer().sval, getLineNum()));
			return elPair;
		}
		String sVal = getNextToken();
		// The array block leaves its list on m_qParsed.
		if (getTokenizer().ttype == ParsedBlock.ARRAY.getOpenChar()) {
			// Obtain an array as the value.
			parseKnownBlock(ParsedBlock.ARRAY);
			elPair.add(m_qParsed.pollLast());
			if (!m_qParsed.isEmpty())
				Rvlog.logger.debug("Queue is not empty! " + m_qParsed);
		}
		else {
			if (sVal == null) {
				setException(new ParsingException("Assignment error, was expecting non-null value.", getLineNum()));
				return elPair;
			}
			elPair.add(new ElementCodeWord(sVal));
		}
		if (m_iVerbosity > 2)
			Rvlog.logger.debug(String.format("[%d] Found delimited key/value(s): %s %c %s", getLineNum(), elPair.get(0), cDelim, elPair));
		return elPair;
	}

	/**
	 * Parse an array block. This requires some care to: (a) Strip away empty nesting (b) Accumulate multi-token elements together (b.1)
	 * Still separating them by spaces, for example (c) Breaking at listed delimiters like comma (,) and slash (/).
	 * 
	 * @return
	 * @throws IOException
	 */
	private BlockResult parseList(ParsedBlockInfo info, ParsedBlock block) throws IOException {

		BlockResult bSuccess;
		if (getTokenizer().ttype != block.getOpenChar()) {
			setException(new ParsingException("ERROR parse array", getLineNum()));
			return BlockResult.FAILED;
		}
		ElementCodeList el = new ElementCodeList();
		// The list always keeps a last slot for the next word, starting as an empty placeholder.
		el.add(new ElementCodeWord(""));
		Supplier<BlockResult> r = () -> {
			String sWord = getTokenizer().sval;
			if (!m_qParsed.isEmpty()) {
				// A nested list, alias or method parsed by parseBlock fills the current slot.
				el.set(el.size() - 1, m_qParsed.pollLast());
			}
			else if (sWord != null) {
				IElementCode elLast = el.last();
				// Two words without a delimiter are an error: [a b] fails, while [a, b] gives a
				// and b.
				if (elLast != null && !elLast.isEmpty()) {
					setException(new ParsingException(String.format("Missing delimiter (%c) in array between: %s %s ", el.getDelim(), elLast, sWord), getLineNum()));
					return BlockResult.FAILED;
				}
				el.set(el.size() - 1, new ElementCodeWord(sWord));
			}
			else if (getTokenizer().ttype == ',' || getTokenizer().ttype == '/') {
				if (el.last() == null)
					el.set(el.size() - 1, new ElementCodeWord(""));
				el.add(new ElementCodeWord(""));
				el.setDelim((char) getTokenizer().ttype);
			}
			return BlockResult.SUCCESS;
		};
		bSuccess = parseCommon(info, r);
		// Drops the placeholder when nothing filled it, so "[]" yields an empty list.
		if (el.get(0).isEmpty())
			el.remove(0);
		if (bSuccess == BlockResult.SUCCESS) {
			ElementCodeList elNested = null;
			// A value still queued after the closing token is appended as a nested list.
			if (!m_qParsed.isEmpty()) {
				Rvlog.logger.debug("Must insert new list into the existing queue! " + m_qParsed);
				elNested = ElementCodeList.createFrom(m_qParsed.pollLast());
				el.add(elNested);
			}
			m_qParsed.addLast(el);
			if (m_iVerbosity > 2)
				Rvlog.logger.debug(String.format("Found list on line %d: %s", getLineNum(), el.toString()));
		}
		return bSuccess;
	}

	/**
	 * Try to pull out a valid parsed element from the current word: a keyword, an alias or a method.
	 * 
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult parseOther(ParsedBlockInfo info) throws IOException {

		BlockResult eRes;
		String sWord = getTokenizer().sval;
		if (sWord == null)
			return BlockResult.UNHANDLED;
		// Order matters: a keyword wins over an alias of the same name, and an alias wins over a
		// method.
		eRes = parseKeyword(sWord, info);
		if (eRes != BlockResult.UNHANDLED)
			return eRes;
		eRes = substituteAlias(sWord, info);
		if (eRes != BlockResult.UNHANDLED)
			return eRes;
		eRes = parseMethod(sWord, info);
		if (eRes != BlockResult.UNHANDLED)
			return eRes;
		return eRes;
	}

	/**
	 * Parse a known keyword word.
	 * 
	 * @param sWord
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult parseKeyword(String sWord, ParsedBlockInfo info) throws IOException {

		ParsedKeyword eKey = ParsedKeyword.find(sWord);
		if (eKey == ParsedKeyword.UNDEFINED)
			return BlockResult.UNHANDLED;
		return parseKeyword(eKey);
	}

	/**
	 * @param sNameMethod
	 * @param info
	 * @return
	 * @throws IOException
	 */
	private BlockResult parseMethod(String sNameMethod, ParsedBlockInfo info) throws IOException {

		// See if a method is implied by the keyword.
		IMethodParse eMethod = ElementCodeMethod.findMethod(sNameMethod);
		if (eMethod == null)
			return BlockResult.UNHANDLED;
		ElementCodeMethod elMethod = new ElementCodeMethod(eMethod);
		// The argument list is optional. When the next token does not open a list, it is pushed
		// back.
		BlockResult eRes = getNextList();
		if (eRes == BlockResult.FAILED)
			return eRes;
		if (eMethod.getMinParams() > 0) {
			List<IElementCode> vList = null;
			if (eRes == BlockResult.SUCCESS && !m_qParsed.isEmpty()) {
				vList = m_qParsed.pollLast().getList();
				if (eMethod.getMinParams() > vList.size())
					eRes = BlockResult.FAILED;
				elMethod.setList(vList);
			}
			else
				eRes = BlockResult.FAILED;
			if (eRes != BlockResult.SUCCESS) {
				setException(new ParsingException(String.format("Expected %d param(s) for method %s", eMethod.getMinParams(), elMethod),
					getLineNum()));
				return BlockResult.FAILED;
			}
		}
		if (m_iVerbosity > 1)
			Rvlog.logger.debug(String.format("Parsed method: %s", elMethod));
		// Actions become child nodes of the current rule node. Run-time methods are queued as
		// values for eval to resolve per provider.
		if (eMethod instanceof RuleAction.RuleActionType)
			return parseAction(elMethod);
		else if (eMethod instanceof RunTimeMethod)
			return parseMethod(elMethod);
		else
			return BlockResult.UNHANDLED;
	}

	/**
	 * @param elMethod
	 * @throws IOException
	 */
	private BlockResult parseAction(ElementCodeMethod elMethod) throws IOException {

		NodeRule nodeAction = RuleAction.create(getNode(), elMethod);
		getNode().addChild(nodeAction);
		return BlockResult.SUCCESS;
	}

	/**
	 * @param elMethod
	 */
	private BlockResult parseMethod(ElementCodeMethod elMethod) {

		m_qParsed.addLast(elMethod);
		return BlockResult.SUCCESS;
	}

	/**
	 * @return
	 * @throws IOException
	 */
	public BlockResult getNextList() throws IOException {

		int ttype = nextToken();
		BlockResult eRes = parseListIfNeeded(ttype);
		// Give the peeked token back so the caller reads it next.
		if (eRes == BlockResult.UNHANDLED)
			getTokenizer().pushBack();
		return eRes;
	}

	public ParsedBlock isList(int ttype) {
		if (ttype == ParsedBlock.ARRAY.getOpenChar())
			return ParsedBlock.ARRAY;
		else if (ttype == ParsedBlock.PARENTHESIS.getOpenChar())
			return ParsedBlock.PARENTHESIS;
		return ParsedBlock.UNDEFINED;
	}

	/**
	 * @param ttype
	 * @return
	 * @throws IOException
	 */
	public BlockResult parseListIfNeeded(int ttype) throws IOException {

		ParsedBlock eList = isList(ttype);
		if (eList == ParsedBlock.UNDEFINED)
			return BlockResult.UNHANDLED;
		return parseKnownBlock(eList);
	}

	/**
	 * @param sWord
	 * @return
	 */
	private BlockResult substituteAlias(String sWord, ParsedBlockInfo info) {

		IElementCode el = getAliases().get(sWord);
		if (el == null)
			return BlockResult.UNHANDLED;
		m_qParsed.addLast(el);
		if (m_iVerbosity > 2)
			Rvlog.logger.debug(String.format("[%d] Replacing an alias: %s -> %s", getLineNum(), sWord, el));
		return BlockResult.SUCCESS;
	}

	/**
	 * @param eKey
	 * @throws IOException
	 */
	private BlockResult parseKeyword(ParsedKeyword eKey) throws IOException {

		BlockResult eRes;
		switch (eKey) {
			case ALIAS:
				eRes = applyAlias();
				break;
			case IMPORT:
				eRes = applyImport();
				break;
			case VERSION:
				eRes = applyVersion();
				break;
			default:
				setException(new ParsingException("Unhandled keyword: " + eKey.getKey(), getLineNum()));
				eRes = BlockResult.FAILED;
				break;
		}
		return eRes;
	}

	/**
	 * Enable alias substitution as part of the parsing <b>proper</b>, and not for any kind of final lexicon pre-processing stage.
	 * 
	 */
	private BlockResult applyAlias() throws IOException {

		String sKey = getNextToken();
		if (sKey == null) {
			setException(new ParsingException("Unexpected token after alias.", getLineNum()));
			return BlockResult.FAILED;
		}
		else if (ParsedKeyword.find(sKey) != ParsedKeyword.UNDEFINED) {
			setException(new ParsingException(String.format("Alias identifier cannot be a reserved keyword: \"%s\"", sKey), getLineNum()));
			return BlockResult.FAILED;
		}
		BlockResult eRes = getNextList();
		if (eRes == BlockResult.FAILED)
			return BlockResult.FAILED;
		IElementCode elNew;
		if (eRes == BlockResult.UNHANDLED) {
			// Without a list, the rest of the line is the value. One token becomes a word, and
			// more become a space-separated list.
			elNew = readElementLine();
			if (elNew.isEmpty()) {
				setException(new ParsingException(String.format("Unexpected token after alias identifier: %s", sKey), getLineNum()));
				return BlockResult.FAILED;
			}
		}
		else {
			elNew = m_qParsed.pollLast();
			if (!m_qParsed.isEmpty())
				Rvlog.logger.debug("Queue is not empty! " + m_qParsed);
		}
		elNew = eval(elNew, null); // We can only store rendered aliases, not run-time ones.
		// A later definition replaces an earlier one, and the warning names both.
		IElementCode elOld = m_mAliases.put(sKey, elNew);
		if (elOld != null)
			Rvlog.logger.warn(String.format("[%d] Duplicate alias definition is overwriting previous one: \"%s\" -> %s (was %s)", getLineNum(), sKey, elNew, elOld));
		else if (m_iVerbosity > 0)
			Rvlog.logger.debug(String.format("[%d] Adding a new alias: \"%s\" -> %s", getLineNum(), sKey, elNew));
		return BlockResult.SUCCESS;
	}

	/**
	 * Try to parse something of the form <word> { <word> } to the end of a line.
	 * 
	 * @return
	 * @throws IOException
	 */
	public IElementCode readElementLine() throws IOException {

		List<String> vTokens = RvUtilParsing.readToEOL(getTokenizer());
		IElementCode elNew;
		// No tokens give an empty space-separated list.
		if (vTokens.size() == 1) {
			elNew = new ElementCodeWord(vTokens.get(0));
		}
		else
			elNew = new ElementCodeList(' ', vTokens);
		return elNew;
	}

	/**
	 * Provide a means of importing a set of rules. It could be to a canned database of schema definitions, or for some other purpose.
	 */
	private BlockResult applyImport() {

		try {
			String sWord = getNextToken();
			if (RvUtil.isNullOrEmpty(sWord)) {
				setException(new ParsingException("Expected filename after import.", getLineNum()));
				return BlockResult.FAILED;
			}
			// The name is first resolved against the working directory, then next to the importing
			// file. With no source file, only the first applies.
			Path path = Paths.get(sWord);
			if (!path.toFile().exists()) {
				// Otherwise look for it beside the importing file.
				File fileOrig = m_results.getFileSource();
				if (fileOrig != null)
					path = fileOrig.toPath().resolveSibling(path);
				if (!path.toFile().exists()) {
					setException(new ParsingException("Cannot find import file: " + path, getLineNum()));
					return BlockResult.FAILED;
				}
			}
			Rvlog.logger.info(String.format("[%d] Parsing imported rules file: %s", getLineNum(), path));
			Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path.toFile()), RvSystemDef.defaultFileEncoding));
			// The imported file becomes the current input. compile reads it next and returns to
			// this file at its end of file.
			pushReader(reader);
		}
		catch (IOException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return BlockResult.FAILED;
		}
		return BlockResult.SUCCESS;
	}

	/**
	 * @throws IOException
	 */
	private BlockResult applyVersion() throws IOException {

		String sVer = getNextToken();
		if (sVer == null) {
			setException(new ParsingException("Unexpected version.", getLineNum()));
			return BlockResult.FAILED;
		}
		// The version is stored only, and nothing here checks it.
		m_sVer = sVer;
		return BlockResult.SUCCESS;
	}

	/**
	 * @return
	 */
	private BlockResult publish() {

		if (!m_results.ok()) {
			Rvlog.logger.error("Custom rules compilation contained errors, so no rules will be enforced.");
			return BlockResult.FAILED;
		}
		return BlockResult.SUCCESS;
	}

	enum OperatorType {

		UNDEFINED(""),
		EQUALS,
		IN,
		CONTAINS,
		NOT;

		private String m_sKey;

		/**
		 * @return m_sKey
		 */
		public String getKey() {
			return m_sKey;
		}

		OperatorType() {
			this(null);
		}

		/**
		 * @param sKey
		 */
		OperatorType(String sKey) {
			// Keys default to the lower-case name: "equals", "in", "contains", "not".
			m_sKey = sKey == null ? name().toLowerCase() : sKey;
		}

		/**
		 * @param sKey
		 * @return
		 */
		@NotNull
		public static OperatorType find(@NotNull String sKey) {

			if (sKey != null)
				for (OperatorType e: values())
					if (e.getKey().equals(sKey))
						return e;
			return UNDEFINED;
		}
	};

	/**
	 * This is a set of known methods that only get applied at run-time, as the program is being executed. It is intended only for
	 * there to be a much smaller set of these than actions proper, and much fewer than rules.
	 * 
	 */
	enum RunTimeMethod implements IMethodParse {

		/**
		 * Keys are "name", "prop", "propAncestor", "propAncestorIfUnset" and "path". The numbers
		 * are the minimum parameter counts checked by parseMethod.
		 */
		NAME,
		PROP(1),
		PROP_ANCESTOR("propAncestor", 3),
		PROP_ANCESTOR_IF_UNSET("propAncestorIfUnset", 3),
		PATH(1);

		private String m_sKey;
		private int m_iMinParams;

		/**
		 * @return m_sKey
		 */
		@Override
		public String getKey() {

			return m_sKey;
		}

		/**
		 * @param sKey
		 * @param iMinParams
		 */
		RunTimeMethod(String sKey, int iMinParams) {

			m_sKey = sKey;
			m_iMinParams = iMinParams;
		}

		/**
		 * @param iMinParams
		 */
		RunTimeMethod(int iMinParams) {

			m_sKey = name().toLowerCase();
			m_iMinParams = iMinParams;
		}

		RunTimeMethod() {
			this(0);
		}

		/**
		 * @param sKey
		 * @return
		 */
		@Nullable
		public static RunTimeMethod find(@NotNull String sKey) {

			if (sKey != null)
				for (RunTimeMethod e: values())
					if (e.getKey().equals(sKey))
						return e;
			return null;
		}

		@Override
		public int getMinParams() {

			return m_iMinParams;
		}
	}
}
