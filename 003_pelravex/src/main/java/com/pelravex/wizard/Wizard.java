package com.pelravex.wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.EventListenerList;

/**
 * A wizard: a series of pages above a row of buttons. The pages come either from a list of page
 * factories (made when first reached, kept for BACKWARD) or from a dynamic page factory for the
 * first page, after which each page makes its successor. FINISH and EXIT hand the context to the
 * completion, which decides what happens to the wizard.
 *
 * @param <T> the context the pages fill in
 */
public class Wizard<T> extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The wizard buttons, in the order they appear.
     */
    public enum ButtonType {
        HELP("Help"), BACKWARD("< Back"), FORWARD("Next >"), FINISH("Finish"), EXIT("Cancel");

        private final String label;

        private ButtonType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Called when the user presses FINISH or EXIT and the current page lets it go on.
     */
    public interface Completion<T> {
        void complete(Wizard<T> owner, ButtonType reason, T context);
    }

    /**
     * Makes one page of a wizard with a fixed list of pages.
     */
    public interface PageFactory<T> {
        WizardPage<T> create(Wizard<T> wizard);
    }

    /**
     * Makes the first page of a wizard whose pages make their successors.
     */
    public interface DynamicPageFactory<T> {
        DynamicWizardPage<T> create(Wizard<T> wizard);
    }

    private final Map<ButtonType, JButton> buttons =
        new EnumMap<ButtonType, JButton>(ButtonType.class);
    private final EventListenerList listeners = new EventListenerList();
    private final JPanel pageHolder = new JPanel(new BorderLayout());
    private final Completion<T> completion;
    private final List<PageFactory<T>> factories;
    private final List<WizardPage<T>> pages = new ArrayList<WizardPage<T>>();
    private final LinkedList<WizardPage<T>> history = new LinkedList<WizardPage<T>>();
    private T context;
    private WizardPage<T> current;

    public Wizard(Map<ButtonType, String> labels, T context, List<PageFactory<T>> pages,
                  Completion<T> completion) {
        this(labels, context, pages, null, completion);
    }

    public Wizard(Map<ButtonType, String> labels, T context, DynamicPageFactory<T> first,
                  Completion<T> completion) {
        this(labels, context, null, first, completion);
    }

    private Wizard(Map<ButtonType, String> labels, T context, List<PageFactory<T>> pages,
                   DynamicPageFactory<T> first, Completion<T> completion) {
        super(new BorderLayout());
        this.context = context;
        this.factories = pages;
        this.completion = completion;

        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (final ButtonType type : ButtonType.values()) {
            if (!labels.containsKey(type))
                continue;
            String label = labels.get(type);
            JButton button = new JButton(new AbstractAction(label != null ? label : type.toString()) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    press(type);
                }
            });
            button.setName(type.name());
            button.setEnabled(false);
            buttons.put(type, button);
            buttonBar.add(button);
        }

        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttonBar, BorderLayout.CENTER);
        pageHolder.setBorder(BorderFactory.createEmptyBorder());
        add(pageHolder, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        WizardPage<T> page = first != null ? first.create(this) : getPage(0);
        show(page, ButtonType.FORWARD);
    }

    /**
     * True when the page is the first of the wizard.
     */
    public boolean isFirstPage(WizardPage<T> page) {
        return factories != null ? pages.indexOf(page) == 0 : history.isEmpty();
    }

    /**
     * True when a page of a fixed list is its last; a dynamic page is never known to be last.
     */
    public boolean isLastPage(WizardPage<T> page) {
        return factories != null && pages.indexOf(page) == factories.size() - 1;
    }

    public void addPageListener(PageListener l) {
        listeners.add(PageListener.class, l);
    }

    public void removePageListener(PageListener l) {
        listeners.remove(PageListener.class, l);
    }

    /**
     * Presses a button as the user would (only when it is enabled).
     */
    public void press(ButtonType type) {
        JButton button = buttons.get(type);
        if (button == null || !button.isEnabled() || current == null)
            return;
        if (!current.clicked(type, this))
            return;

        switch (type) {
        case FORWARD: {
            WizardPage<T> next;
            if (factories != null)
                next = getPage(pages.indexOf(current) + 1);
            else
                next = ((DynamicWizardPage<T>)current).getNextPage();
            if (next == null)
                return;
            context = current.leave(type);
            if (factories == null)
                history.push(current);
            show(next, type);
            break;
        }
        case BACKWARD: {
            WizardPage<T> previous;
            if (factories != null) {
                int index = pages.indexOf(current);
                previous = index > 0 ? pages.get(index - 1) : null;
            }
            else
                previous = history.isEmpty() ? null : history.pop();
            if (previous == null)
                return;
            context = current.leave(type);
            show(previous, type);
            break;
        }
        case FINISH:
        case EXIT:
            context = current.leave(type);
            completion.complete(this, type, context);
            break;
        default:
            break;
        }
    }

    /**
     * Brings the buttons up to date when the current page changed them.
     */
    void pageButtonsChanged(WizardPage<?> page) {
        if (page == current)
            applyButtons(page.getButtons());
    }

    private WizardPage<T> getPage(int index) {
        if (index >= factories.size())
            return null;
        while (pages.size() <= index)
            pages.add(factories.get(pages.size()).create(this));
        return pages.get(index);
    }

    private void show(WizardPage<T> page, ButtonType cause) {
        current = page;
        pageHolder.removeAll();
        pageHolder.add(page.getPanel(), BorderLayout.CENTER);
        Map<ButtonType, Boolean> enabled = page.enter(context, cause);
        applyButtons(enabled);
        pageHolder.revalidate();
        pageHolder.repaint();

        PageEvent pe = new PageEvent(this, page);
        for (PageListener l : listeners.getListeners(PageListener.class))
            l.pageChanged(pe);
    }

    private void applyButtons(Map<ButtonType, Boolean> enabled) {
        for (Map.Entry<ButtonType, JButton> e : buttons.entrySet())
            e.getValue().setEnabled(enabled != null && Boolean.TRUE.equals(enabled.get(e.getKey())));
    }
}
