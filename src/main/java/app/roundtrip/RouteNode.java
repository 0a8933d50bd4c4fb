/*
 * Wraps a MapNode as one step of a computed route, adding a remaining cost, a turn angle and a
 * display label. Id, key, title and uuid come from the wrapped segment. The is* checks test the
 * segment's type through MapArea.ElementTypes.
 */
package app.roundtrip;

import app.data.MapArea;
import app.data.MapNode;
import app.model2.Item;

public final class RouteNode implements Item
{
    /*	Fields	*/
    final MapNode segment;
    String label;

    /**
     * Once PathFinder.buildPath has set it, this is the remaining cost to the destination, so the
     * first node's value is the route total.
     */
    double cost;
    float turnAngle;

    /*	Methods	*/
    protected RouteNode(MapNode node)
    {
        this(node, 0.0d, 0.0f);
    }

    protected RouteNode(MapNode node, double cost, float turnAngle)
    {
        super();

        this.segment = node;

        this.cost = cost;
        this.turnAngle = turnAngle;
    }

    @Override
    public String getId()
    {
        return this.segment.getId();
    }

    /**
     * Copies the segment through its own copy() and keeps the cost and turn angle, but does not
     * carry the label over.
     */
    public Item copy()
    {
        return new RouteNode((MapNode) this.segment.copy(), this.cost, this.turnAngle);
    }

    @Override
    public String getKey()
    {
        return this.segment.getKey();
    }

    public String getLabel()
    {
        return this.label;
    }

    public double getCost()
    {
        return this.cost;
    }

    public MapNode getSegment()
    {
        return this.segment;
    }

    public boolean isStairs()
    {
        return MapArea.ElementTypes.isVerticalType(this.segment.getType());
    }

    @Override
    public String getTitle()
    {
        return this.segment.getTitle();
    }

    public boolean isRamp()
    {
        return MapArea.ElementTypes.isElevatorType(this.segment.getType());
    }

    /**
     * The routing code counts lifts through this check, which is MapArea.ElementTypes.isStairsType
     * on the segment's type.
     */
    public boolean isLift()
    {
        return MapArea.ElementTypes.isStairsType(this.segment.getType());
    }

    @Override
    public String getUuid()
    {
        return this.segment.getUuid();
    }

    public boolean isEscalator()
    {
        return MapArea.ElementTypes.isWalkableType(this.segment.getType());
    }

    public boolean isSteps()
    {
        return MapArea.ElementTypes.isRampOrStairType(this.segment.getType());
    }

    public void setTurnAngle(float turnAngle)
    {
        this.turnAngle = turnAngle;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * NTStandard is the only value that makes computeRouteWithFallback try an NTWithoutLifts
     * alternative.
     */
    public enum Strategy {
        NTStandard,

        NTBarrierFree,

        NTWithoutLifts
    }
}
