package dbedit.ui.editor.sql;

import dbedit.core.DbEditCore;
import dbedit.parser.IProblemRequestor;
import dbedit.parser.ISQLParser;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.TextTools;
import dbedit.ui.actions.SelectStatementAction;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;

/**
 * Configures a source viewer for SQL text: colouring per partition, content assist, hovers,
 * formatting, statement selection on double-click and, if wanted, parsing while typing.
 * The documents must carry the SQL partitioner under the partitioning "___sql_partitioning".
 */
public class SQLSourceViewerConfiguration extends SourceViewerConfiguration {

	/** The scanners and the partitioner */
	private TextTools fTextTools;
	/** The context the completion processor and the reconciler work with */
	private ParseContext fContext;
	/** true if the text is parsed in the background to report its problems */
	private boolean fUseReconciling;
	/** Serves the text hover and the annotation hover */
	private SQLSyntaxErrorHover fHover;
	/** Kept, so that preference changes reach the installed assistant */
	private ContentAssistant fContentAssistant;
	/** Kept, so that preference changes reach the installed reconciler */
	private MonoReconciler fReconciler;

	/**
	 * Creates a configuration colouring with the given tools, without a runnable context for
	 * content assist.
	 *
	 * @param tools the text tools
	 */
	public SQLSourceViewerConfiguration(TextTools tools) {
		fTextTools = tools;
		fContext = new ParseContext(null);
	}

	/**
	 * Creates a configuration with the plug-in's text tools, whose content assist runs in the
	 * given context.
	 *
	 * @param runnableContext shows the progress of content assist; may be null
	 */
	public SQLSourceViewerConfiguration(IRunnableContext runnableContext) {
		this(runnableContext, false);
	}

	/**
	 * @param runnableContext shows the progress of content assist; may be null
	 * @param useReconciling true to parse the text while typing and report its problems to the
	 * viewer's annotation model
	 */
	public SQLSourceViewerConfiguration(IRunnableContext runnableContext, boolean useReconciling) {
		this(DbEditPlugin.getDefault().getTextTools());
		fContext = new ParseContext(runnableContext);
		fUseReconciling = useReconciling;
	}

	/**
	 * Must be called before the viewer is configured.
	 */
	public void setContext(ParseContext context) {
		fContext = context;
	}

	/**
	 * Must be called before the viewer is configured.
	 */
	public void setUseReconciling(boolean useReconciling) {
		fUseReconciling = useReconciling;
	}

	private IPreferenceStore getPreferenceStore() {
		return DbEditPlugin.getDefault().getPreferenceStore();
	}

	public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
		return "___sql_partitioning"; //$NON-NLS-1$
	}

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[] {
			IDocument.DEFAULT_CONTENT_TYPE,
			TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE,
			TextTools.SQL_MULTI_COMMENT_CONTENT_TYPE,
			TextTools.SQL_STRING_CONTENT_TYPE
		};
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(fTextTools.getKeywordScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		// Both comment kinds share the comment scanner.
		dr = new DefaultDamagerRepairer(fTextTools.getCommentScanner());
		reconciler.setDamager(dr, TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE);
		reconciler.setRepairer(dr, TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE);
		reconciler.setDamager(dr, TextTools.SQL_MULTI_COMMENT_CONTENT_TYPE);
		reconciler.setRepairer(dr, TextTools.SQL_MULTI_COMMENT_CONTENT_TYPE);

		dr = new DefaultDamagerRepairer(fTextTools.getStringScanner());
		reconciler.setDamager(dr, TextTools.SQL_STRING_CONTENT_TYPE);
		reconciler.setRepairer(dr, TextTools.SQL_STRING_CONTENT_TYPE);

		return reconciler;
	}

	/**
	 * The processor of the default content type completes keywords, tables, columns, aliases and
	 * templates. The same assistant is returned on every call.
	 */
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		if (fContentAssistant == null) {
			IPreferenceStore store = getPreferenceStore();
			SQLCompletionProcessor processor = new SQLCompletionProcessor(fContext);
			processor.setQuoteIdentifiers(store.getInt("quoteIdentifiers")); //$NON-NLS-1$

			fContentAssistant = new ContentAssistant();
			fContentAssistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
			fContentAssistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
			fContentAssistant.enableAutoActivation(store.getBoolean("autoActivation")); //$NON-NLS-1$
			fContentAssistant.enableAutoInsert(store.getBoolean("autoInsert")); //$NON-NLS-1$
			// Proposal descriptions and template previews are shown as they are.
			fContentAssistant.setInformationControlCreator(new IInformationControlCreator() {
				public IInformationControl createInformationControl(Shell parent) {
					return new DefaultInformationControl(parent);
				}
			});
		}
		return fContentAssistant;
	}

	/**
	 * The whole text is handed to one strategy, whatever partitions it holds: the SQL formatter
	 * handles comments and strings itself.
	 */
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		ContentFormatter formatter = new ContentFormatter();
		formatter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		formatter.enablePartitionAwareFormatting(false);
		SQLFormattingStrategy strategy = new SQLFormattingStrategy(sourceViewer);
		// Without partition awareness the strategy is chosen by the content type at the start of
		// the region, so every type gets the same one.
		String[] types = getConfiguredContentTypes(sourceViewer);
		for (int i = 0; i < types.length; i++)
			formatter.setFormattingStrategy(strategy, types[i]);
		return formatter;
	}

	private SQLSyntaxErrorHover getHover() {
		if (fHover == null)
			fHover = new SQLSyntaxErrorHover();
		return fHover;
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		return getHover();
	}

	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return getHover();
	}

	/**
	 * Hover texts are laid out as error messages.
	 */
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, new ErrorTextPresenter());
			}
		};
	}

	/**
	 * In SQL text a double-click selects the statement under the caret.
	 */
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		if (!IDocument.DEFAULT_CONTENT_TYPE.equals(contentType))
			return super.getDoubleClickStrategy(sourceViewer, contentType);
		final SelectStatementAction action = new SelectStatementAction(sourceViewer);
		return new ITextDoubleClickStrategy() {
			public void doubleClicked(ITextViewer viewer) {
				action.run();
			}
		};
	}

	public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType) {
		return new String[] {"--"}; //$NON-NLS-1$
	}

	public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
		return new TextViewerUndoManager(getPreferenceStore().getInt("undo_level_number")); //$NON-NLS-1$
	}

	/**
	 * Without reconciling there is no reconciler. The same reconciler is returned on every call.
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		if (!fUseReconciling)
			return null;
		if (fReconciler == null) {
			fReconciler = new MonoReconciler(new ReconcilingStrategy(sourceViewer), false);
			fReconciler.setDelay(getPreferenceStore().getInt("annotation_analyze_delay")); //$NON-NLS-1$
		}
		return fReconciler;
	}

	/**
	 * Parses the whole text after each change. The problems go to the context's problem requestor,
	 * else to the viewer's annotation model if it takes problems. Mode 0 parses a document of
	 * statements, any other mode an extension argument, as the completion processor does.
	 */
	private class ReconcilingStrategy implements IReconcilingStrategy {

		private ISourceViewer fViewer;
		private IDocument fDocument;

		ReconcilingStrategy(ISourceViewer viewer) {
			fViewer = viewer;
		}

		public void setDocument(IDocument document) {
			fDocument = document;
		}

		public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
			reconcile(subRegion);
		}

		public void reconcile(IRegion partition) {
			IProblemRequestor requestor = fContext.getProblemRequestor();
			if (requestor == null) {
				IAnnotationModel model = fViewer.getAnnotationModel();
				if (!(model instanceof IProblemRequestor))
					return;
				requestor = (IProblemRequestor) model;
			}
			ISQLParser parser = DbEditCore.getParserFactory().newParser(requestor, false);
			if (fContext.getMode() == 0)
				parser.getDocument(fDocument.get());
			else
				parser.parseExtArgument(fDocument.get());
		}
	}
}
