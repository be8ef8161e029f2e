/*
 * Turns a map of flow steps, keyed by id and linked by a next-step id or a yes/no map, into a
 * column-by-row grid of cells for display. The constructor first runs placeNode, which walks from
 * the start step and records each step's column and level in positions, using the temporary
 * occupancy table to find free columns for yes branches and shiftNodeDown to push shared steps
 * below their deepest parent. It then moves every level down one row, builds a CampaignItem for
 * each placed step, fills the other cells with blank Tags and calls layoutBranch to write
 * connector tags between them. The public methods then read or update that finished grid, indexed
 * [column][row].
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Lays out Flow Engine steps and their connectors on a grid
 */
public class FlowGrid {

    /**
     * Finished grid indexed [column][row]; each cell holds a CampaignItem for a step or a Tag for
     * a connector or blank cell. It stays null if construction fails before it is created.
     */
    @Nullable
    private ConnectorDirection[][] nodes;

    /**
     * Position of each placed step keyed by step id; x is the column and y the level, which is one
     * more than the placement level once the constructor has shifted it.
     */
    @Nullable
    private HashMap<Integer, Point> positions;

    /**
     * Temporary [column][level] table of step ids used only during placement, sized by the step
     * count in both directions.
     */
    @Nullable
    private Integer[][] occupancy;

    private int columns;
    private int rows;
    /**
     * Number of steps, also the last column plus one that findFreeRow will scan.
     */
    private int size;

    public FlowGrid(@NonNull HashMap<Integer, PromotionStep> branches, Integer stepId, int horizontalSpacing, boolean scalableIcons) {
        try {
            positions = new HashMap<>();
            size = branches.size();
            occupancy = new Integer[size][size];
            // The start step goes in column 0 at level 0 and every other position follows from it.
            placeNode(branches, stepId, 0, 0);
            occupancy = null; //only needed while placing nodes
            int largestWidth = 0;
            int largestHeight = 0;
            int branchLevel = -1;
            for (Integer uuid : positions.keySet()) {
                Point point = positions.get(uuid);
                if (point != null) {
                    // Leaves row 0 free so the row above the start step exists for connectors
                    // written at y - 1.
                    point.y++; //shift every node down one row
                    if (point.x > largestWidth) {
                        largestWidth = point.x;
                    }
                    if (point.y > largestHeight) {
                        largestHeight = point.y;
                    }
                    PromotionStep pStep = branches.get(uuid);
                    // Tracks the rightmost column holding a step of type 5.
                    if (pStep != null && pStep.getStepType() == 5 && point.x > branchLevel) {
                        branchLevel = point.x;
                    }
                }
            }
            // layoutBranch writes a corner connector into the column right of any step whose yes
            // step is not further right, so when a type 5 step sits in the rightmost column an
            // extra column is added; with no type 5 step branchLevel stays -1 and cannot match.
            if(branchLevel == largestWidth) {
                largestWidth++;
            }
            // Example: a chain of three steps in one column ends with largest x 0 and largest y 3,
            // giving 1 column and 4 rows.
            columns = largestWidth + 1;
            rows = largestHeight + 1;
            nodes = new ConnectorDirection[columns][rows];
            int nodeCount = 1;
            for (Integer uuid : positions.keySet()) {
                PromotionStep pStep = branches.get(uuid);
                Point point = positions.get(uuid);
                if (pStep != null && point != null) {
                    PromotionLinkParser.ParsedLink parsedLink = null;
                    // Type 7 steps take their label and launcher icon from their campaign link;
                    // other steps use their display or widget text.
                    if (pStep.getStepType() == 7) {
                        parsedLink = pStep.getCampaignLink();
                    }
                    String text = parsedLink == null ? pStep.getDisplayTextOrWidgetText() : parsedLink.getName();
                    String launcherIcon = null;
                    if(parsedLink != null) {
                        launcherIcon = parsedLink.getTarget();
                    }
                    if (text == null) {
                        text = "";
                    }
                    // The flag is true only for the cell at column 0, row 1, where placement puts
                    // the start step; the point object from positions is passed along as well.
                    nodes[point.x][point.y] = new CampaignItem(pStep.getStepType(), text,
                            point.x == 0 && point.y == 1, pStep.isAutomationEnabled(), point,
                            pStep.getStepUuid(), horizontalSpacing, pStep.isShown(), launcherIcon, scalableIcons, pStep.hasStartPoint());
                }
            }
            // Counts run from 1 left to right along each row, so the numbering follows reading
            // order rather than flow order.
            for (int i = 0; i < rows; i++) { //number nodes row by row, empty cells become blank connectors
                for (int j = 0; j < columns; j++) {
                    if (nodes[j][i] != null) {
                        ((CampaignItem)nodes[j][i]).setCount(nodeCount++);
                    } else {
                        nodes[j][i] = new Tag("blank");
                    }
                }
            }
            // Connectors are drawn only after every cell is filled, because layoutBranch
            // overwrites and annotates cells by position.
            layoutBranch(branches, stepId);
        } catch (Exception e) {
            // Any failure is only logged, so a failed build can leave nodes null and columns and
            // rows at zero, giving an empty grid.
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Draws a connector only when the destination lies left of the original, on the row above the
     * destination: the destination column gets left, the columns between get horizontal, and the
     * original column gets right. Example: original (3,2) to destination (1,4) marks (1,3) left,
     * (2,3) horizontal and (3,3) right. Directions are added to whatever cell is already there
     * rather than replacing it.
     */
    private void connectHorizontal(@Nullable Point original, @Nullable Point destination) {
        try {
            if (nodes != null && destination != null && original != null && destination.x < original.x) {
                //offset the y location to join the connector row above the destination
                nodes[destination.x][destination.y - 1].addDirection("left");
                for (int i = destination.x + 1; i < original.x; i++) {
                    nodes[i][destination.y - 1].addDirection("horizontal");
                }
                nodes[original.x][destination.y - 1].addDirection("right");
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Places the connector cells for a branch to be drawn
     *
     * @param branches the map of nodes
     * @param nodeId   what node to start at
     */
    private void layoutBranch(@NonNull HashMap<Integer, PromotionStep> branches, @Nullable Integer nodeId) {
        try {
            if (positions == null || nodeId == null) {
                return;
            }
            PromotionStep step = branches.get(nodeId);
            Point location = positions.get(nodeId);
            if (step != null && location != null) {
                HashMap<String, Integer> map = step.getNextStepMap();
                //follow the next step, or else the "no" branch
                Integer no = step.getNextStepId() != null ? step.getNextStepId() : (map != null && map.get("no") != null ? map.get("no") : null);
                if (no != null) {
                    Point nextNode = positions.get(no);
                    // A vertical line is drawn down this step's column only when the next step
                    // sits in the same column or one to its left and more than one row below; an
                    // adjacent next step needs no connector cells.
                    if (nodes != null && nextNode != null && location.x >= nextNode.x && (nextNode.y - location.y) > 1) {
                        for (int i = location.y + 1; i < nextNode.y; i++) {
                            nodes[location.x][i] = new Tag("vertical");
                        }
                    }
                    // The recursion runs before connectHorizontal because later writes inside it
                    // put new Tags into cells, which would discard directions added earlier.
                    layoutBranch(branches, no);
                    connectHorizontal(location, nextNode);
                }
                if (map != null) {
                    boolean yesOnRight = false;
                    Point yesPathStart = null;
                    if (map.get("yes") != null) {
                        Point yesNode = positions.get(map.get("yes"));
                        // A yes step to the right is reached by a horizontal run along this step's
                        // row into a corner cell just above the yes step. Example: a step at (0,1)
                        // with yes at (2,3) marks (1,1) horizontal and (2,2) horizontal_vertical.
                        if (yesNode != null && yesNode.x > location.x) {
                            yesOnRight = true;
                            if (nodes != null) {
                                nodes[yesNode.x][yesNode.y-1] = new Tag("horizontal_vertical");
                                yesPathStart = new Point(yesNode.x, yesNode.y-1);
                                for (int i = location.x + 1; i < yesNode.x; i++) {
                                    nodes[i][location.y] = new Tag("horizontal");
                                }
                            }
                        }
                        layoutBranch(branches, map.get("yes"));
                    }
                    // With no yes step, or one not to the right, the corner goes in the cell
                    // immediately right of this step; this is why the constructor may add a column
                    // and why findFreeRow keeps that cell free beside steps whose map has no yes
                    // entry.
                    if (!yesOnRight && nodes != null) {
                        nodes[location.x + 1][location.y] = new Tag("horizontal_vertical");
                        yesPathStart = new Point(location.x + 1, location.y);
                    }
                    if (nodes != null && yesPathStart != null && positions.get(map.get("yes")) != null) {
                        //draw the vertical line down to the yes node and join it
                        for (int i = yesPathStart.y + 1; i < positions.get(map.get("yes")).y; i++) {
                            nodes[yesPathStart.x][i] = new Tag("vertical");
                        }
                        // Adds directions only when the yes step lies left of the corner column;
                        // for a corner directly above the yes step nothing more is drawn.
                        connectHorizontal(yesPathStart, positions.get(map.get("yes")));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Count the depth to follow a tree to the end
     *
     * @param branches the flat map of the nodes
     * @param stepId   the current node in the search
     * @param depth    the node depth
     * @return the depth plus the number of nodes until the end of the branch
     */
    private int countDepth(@NonNull HashMap<Integer, PromotionStep> branches, @Nullable Integer stepId, int depth) {
        int count = 0;
        try {
            if (stepId == null) {
                return count;
            }
            PromotionStep next = branches.get(stepId);
            while (next != null) {
                count++;
                // A step that already has a position ends the walk but is still counted.
                if(positions != null && positions.containsKey(next.getStepUuid())) {
                    break;
                }
                // Follows the next step, else the no branch, the same links placeNode keeps in one
                // column; a missing successor or a step with neither link ends the walk.
                if (next.getNextStepId() != null) {
                    next = branches.get(next.getNextStepId());
                } else {
                    HashMap<String, Integer> map = next.getNextStepMap();
                    if (map != null && map.get("no") != null) {
                        next = branches.get(map.get("no"));
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // Example: depth 2 and a yes chain of three unplaced steps gives 5, the last level those
        // steps use when placed from level 3.
        return depth + count;
    }

    /**
     * Finds the first column from onPath whose cells for levels x1 to x2 are free, or -1
     */
    private int findFreeRow(int onPath, int x1, int x2, @NonNull HashMap<Integer, PromotionStep> branches) {
        try {
            // Columns are tried left to right, so the yes branch lands in the nearest column whose
            // levels x1 to x2 are all empty.
            for (int i = onPath; i < size; i++) {
                boolean good = true;
                for (int j = x1; j <= x2; j++) {
                    if (occupancy != null && occupancy[i][j] != null) {
                        good = false;
                        break;
                    } else if (i == onPath && onPath > 0 && occupancy != null && occupancy[onPath - 1][j] != null) {
                        PromotionStep expected = branches.get(occupancy[onPath - 1][j]);
                        if (expected != null) {
                            HashMap<String, Integer> map = expected.getNextStepMap();
                            if (map != null && map.get("yes") == null) {
                                good = false;
                                break;
                            }
                        }
                    }
                }
                if (good) {
                    return i;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // -1 means no column up to size - 1 was free, or the scan failed.
        return -1;
    }

    /**
     * Lay out a branch's node positions
     *
     * @param branches the map of branches to take elements from
     * @param nodeId   the root node id to start at
     * @param level    the depth level for this branch (0 for the root)
     */
    private void placeNode(@NonNull HashMap<Integer, PromotionStep> branches, @Nullable Integer nodeId, int column, int level) {
        try {
            if (nodeId == null) {
                return;
            }
            PromotionStep next = branches.get(nodeId);
            if (next != null) {
                // A step already placed was reached by another path; instead of placing it twice,
                // it and its successors are pushed down so they sit below this path too.
                if (positions != null && positions.get(next.getStepUuid()) != null) {
                    shiftNodeDown(branches, nodeId, level);
                } else {
                    //mark the cell as occupied by this node
                    if (occupancy != null) {
                        occupancy[column][level] = next.getStepUuid();
                    }
                    if (positions != null) {
                        positions.put(next.getStepUuid(), new Point(column, level));
                    }
                    HashMap<String, Integer> map = next.getNextStepMap();

                    // The next step and the no branch stay in this column one level down; only a
                    // yes branch moves right.
                    if (next.getNextStepId() != null) {
                        placeNode(branches, next.getNextStepId(), column, level + 1);
                    } else {
                        if (map != null) {
                            // The no branch is placed first so its cells are occupied before a
                            // free column for the yes branch is searched.
                            if (map.get("no") != null) {
                                placeNode(branches, map.get("no"), column, level + 1);
                            }
                            if (map.get("yes") != null) {
                                // Searches from the next column for room covering the levels from
                                // level + 1 to the end of the yes chain as countDepth measures it.
                                int onPath = findFreeRow(column + 1, level + 1, countDepth(branches, map.get("yes"), level), branches);
                                placeNode(branches, map.get("yes"), onPath, level + 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    /**
     * Keeps the flow properly layed out when a step appears on multiple paths
     *
     * @param branches the map of branches to take elements from
     * @param nodeId   the root node id to start at
     * @param level    the new depth level for the node
     */
    private void shiftNodeDown(@NonNull HashMap<Integer, PromotionStep> branches, @Nullable Integer nodeId, int level) {
        try {
            if (nodeId == null) {
                return;
            }
            PromotionStep next = branches.get(nodeId);
            if (next != null && positions != null && positions.get(next.getStepUuid()) != null) {
                Point currentPoint = positions.get(next.getStepUuid());

                //the node is being moved down, clear its cells
                if (occupancy != null && level > currentPoint.y) {
                    occupancy[currentPoint.x][currentPoint.y] = null;
                    // currentPoint is the object held in positions, so this updates the recorded
                    // position directly.
                    currentPoint.y = level;
                    occupancy[currentPoint.x][level] = next.getStepUuid();
                }

                HashMap<String, Integer> map = next.getNextStepMap();

                // Each successor is offered the level below and moves only if that is deeper;
                // steps not yet placed are skipped. Example: a step at level 2 reached from a
                // parent at level 3 moves to 4, and its next step at level 3 moves to 5.
                if (next.getNextStepId() != null) {
                    shiftNodeDown(branches, next.getNextStepId(), level + 1);
                } else {
                    if (map != null) {
                        if (map.get("no") != null) {
                            shiftNodeDown(branches, map.get("no"), level + 1);
                        }
                        if (map.get("yes") != null) {
                            shiftNodeDown(branches, map.get("yes"), level + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Total cells, in the row-major order used by cellIndex.
     */
    public int getCellCount() {
        return columns * rows;
    }

    public int getColumnCount() {
        return columns;
    }

    @Nullable
    public ConnectorDirection[][] getGrid() {
        return nodes;
    }

    /**
     * Collects the icon ids of all step cells row by row in reading order.
     */
    @NonNull
    public List<Integer> getNodeIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (nodes != null && nodes[j][i] != null && nodes[j][i] instanceof CampaignItem) {
                    ids.add(((CampaignItem) nodes[j][i]).getIcon());
                }
            }
        }
        return ids;
    }

    /**
     * Makes the step at position the only expanded one and marks every other step selected; a null
     * position clears both flags on all steps. Returns the row-major indexes of cells whose flags
     * changed, each listed once.
     */
    public HashSet<Integer> getChangedCells(@Nullable Point position) {
        HashSet<Integer> changed = new HashSet<>();
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                if (nodes != null && nodes[i][j] != null && nodes[i][j] instanceof CampaignItem) {
                    CampaignItem node = (CampaignItem) nodes[i][j];
                    boolean before = node.isExpanded();
                    boolean beforeSelected = node.isSelected();
                    boolean after = position != null && position.x == i && position.y == j;
                    boolean afterSelected = position != null && (position.x != i || position.y != j);
                    if (before != after) {
                        node.setExpanded(after);
                        changed.add(cellIndex(i, j));
                    }
                    if (beforeSelected != afterSelected) {
                        node.setSelected(afterSelected);
                        changed.add(cellIndex(i, j));
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Matches the adapter's position mapping; with 3 columns, cell (2,1) is 1 * 3 + 2 = 5.
     */
    private int cellIndex(int column, int row) {
        return (row * columns) + column;
    }

    @Nullable
    public CampaignItem getNodeAt(@Nullable Point location) {
        // Returns null for connector cells, a null location, or a column or row past the grid's
        // end.
        return nodes != null && location != null && location.x < columns && location.y < rows && nodes[location.x][location.y] instanceof CampaignItem ? (CampaignItem) nodes[location.x][location.y] : null;
    }

    /**
     * Checks the step whose icon equals the given id and unchecks all others, so a null argument
     * unchecks every step.
     */
    public void setSelectedNode(Integer icon) {
        try {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    if (nodes != null && nodes[i][j] != null && nodes[i][j] instanceof CampaignItem) {
                        ((CampaignItem) nodes[i][j]).setChecked(((CampaignItem) nodes[i][j]).getIcon().equals(icon));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Sets the code only on matching steps; all others keep theirs.
     */
    public void setNodeState(Integer icon, int state) {
        try {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    if (nodes != null && nodes[i][j] != null && nodes[i][j] instanceof CampaignItem && ((CampaignItem) nodes[i][j]).getIcon().equals(icon)) {
                        ((CampaignItem) nodes[i][j]).setCode(state);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Nullable
    public Point getNodePosition(Integer id) {
        // The position includes the one-row shift; an unplaced id gives null.
        return positions != null ? positions.get(id) : null;
    }

}
