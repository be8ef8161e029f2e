/*
 * Feeds FlowGrid cells to a RecyclerView one cell per item in row-major order: step cells become
 * StepViews and connector or blank cells become FlowConnectorViews. Item position p maps to column
 * p % columns and row p / columns, matching FlowGrid's own cell indexes.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class FlowGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private FlowGrid flow;
    @NonNull
    private boolean highlight;
    private StepView.StepListener listener;

    public FlowGridAdapter(Context context, FlowGrid flow, StepView.StepListener listener, boolean isEditable) {
        this.context = context;
        this.flow = flow;
        this.listener = listener;
        // The editable flag is passed to every StepView this adapter creates.
        this.highlight = isEditable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        switch (i) {
            case 0: //node
                return new NodeViewHolder(new StepView(context, listener, highlight));
            case 1: //connector
                return new ConnectorViewHolder(new FlowConnectorView(context, listener));
            default: //unknown cell types are shown as nodes
                return new NodeViewHolder(new StepView(context, listener, highlight));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (flow != null) {
            // Despite its name this holds the column count. Example: with 2 columns, position 5
            // reads nodes[1][2].
            int cellCount = flow.getColumnCount();
            ConnectorDirection[][] nodes = flow.getGrid();
            ConnectorDirection object = nodes != null ? nodes[i % cellCount][i / cellCount] : null;
            if (object != null) {
                // Binds only when the cell kind and holder kind match; a mismatch leaves the
                // holder unchanged.
                if (object instanceof CampaignItem && viewHolder instanceof NodeViewHolder) {
                    CampaignItem campaign = (CampaignItem) object;
                    ((NodeViewHolder) viewHolder).getNodeView().setObject(campaign);
                } else if (object instanceof Tag && viewHolder instanceof ConnectorViewHolder) {
                    ((ConnectorViewHolder) viewHolder).getConnectorView().setCurrentObject((Tag) object);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return flow != null ? flow.getCellCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Same position mapping as onBindViewHolder: CampaignItem cells give 0, Tag cells give 1,
        // and anything else falls back to 0.
        int cellCount = flow.getColumnCount();
        ConnectorDirection object = flow.getGrid() != null ? flow.getGrid()[position % cellCount][position / cellCount] : null;
        if (object != null) {
            if (object instanceof CampaignItem) {
                return 0;
            } else if (object instanceof Tag) {
                return 1;
            }
        }
        return 0;
    }

    public static class NodeViewHolder extends RecyclerView.ViewHolder {

        private StepView nodeView;

        NodeViewHolder(StepView nodeView) {
            super(nodeView);
            this.nodeView = nodeView;
        }

        StepView getNodeView() {
            return nodeView;
        }

    }

    public static class ConnectorViewHolder extends RecyclerView.ViewHolder {

        private FlowConnectorView connectorView;

        ConnectorViewHolder(FlowConnectorView connectorView) {
            super(connectorView);
            this.connectorView = connectorView;
        }

        FlowConnectorView getConnectorView() {
            return connectorView;
        }
    }
}
