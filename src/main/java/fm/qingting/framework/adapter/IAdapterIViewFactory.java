package fm.qingting.framework.adapter;

import fm.qingting.framework.view.IView;

/**
 * Makes the row views of an adapter.
 */
public interface IAdapterIViewFactory {
    /**
     * The type says which kind of row view to make.
     */
    IView createView(int type);
}
