/*
 * Parses an indoor guide's JSON configuration into its floors, coupons, way edges and settings,
 * and keeps the guide's teams from a plist array. parseConfig reads the stream key by key and
 * builds floors through IndoorFloor.fromJson, with this guide already holding its id and locale.
 * It then fills a missing title from the catalog and, when way edges exist, builds the way-finding
 * indexes. Those indexes map node ids to nodes, floors to their nodes and same-floor edges, and
 * node ids to the edges touching them. Region lookups such as getTreasure, getStationIds and
 * getNodesInRegion walk floors and their regions in array order.
 */
package com.cynovik.sdk.core.model.indoor;

import android.support.v4.util.LongSparseArray;
import android.util.JsonReader;
import android.util.Log;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class IndoorGuide implements GameInterface {
    private static final String TAG = "IndoorGuide";

    private static final String NAME_AUDIO = "audio";
    private static final String NAME_TITLE = "title";
    private static final String NAME_DESCRIPTION = "description";
    private static final String NAME_THUMB = "thumb";
    private static final String NAME_FLOORS = "floors";
    private static final String NAME_USE_TIMER = "use_timer";
    private static final String NAME_COUPONS = "coupons";
    private static final String NAME_IS_TEST = "is_test";
    private static final String NAME_BACKGROUND_LOCATION_SERVICE = "background_location_service";
    private static final String NAME_WAY_EDGES = "way_edges";
    private static final String NAME_LOCATION_DETECTION_METHOD = "location_detection_method";
    private static final String NAME_LOCAL_SERVER_ADDRESS = "local_server_address";
    private static final String NAME_LOCAL_SERVER_APIKEY = "local_server_apikey";

    private String mId;
    private String mLocale;
    private String mTitle;
    private String mAudio;
    private String mDescription;
    private String mThumb;
    private boolean mIsTest;
    /**
     * True unless the config sets background_location_service.
     */
    private boolean mBackgroundLocationService=true;
    private boolean mUseTimer;
    private IndoorFloor[] mFloors;
    private WayEdge[] mWayEdges;
    private Map<String, Team> mTeams;
    private List<Coupon> mCoupons;
    /**
     * All way nodes of every floor, keyed by id and filled by initWayFinding.
     */
    private LongSparseArray<WayNode> mWayNodes;
    /**
     * Indexed by floor; a floor without way nodes keeps null both here and in mFloorNodes.
     */
    private ArrayList<WayEdge>[] mFloorEdges;
    private LongSparseArray<WayNode>[] mFloorNodes;
    /**
     * Edges by node id: each edge is listed under its from node and, when two-way, also under its
     * to node.
     */
    private LongSparseArray<List<WayEdge>> mNodeEdges;
    /**
     * BEACON unless the config names another method.
     */
    private LocationDetectionMethod mDetectionMethod = LocationDetectionMethod.BEACON;
    private String mLocalServerAddress;
    /**
     * Kept as this default unless the config sets local_server_apikey.
     */
    private String mLocalServerApiKey = "YOUR_LOCAL_SERVER_API_KEY";

    public enum LocationDetectionMethod {NONE, BEACON, UWB}

    /**
     * Only id, locale and teams are set here; everything else comes from parseConfig.
     */
    private IndoorGuide(PListArray teams, String guideId, String locale) {
        this.mId = guideId;
        this.mLocale = locale;
        initTeams(teams);
    }

    /**
     * Consumes the whole top-level object and closes the reader, which also closes input; unknown
     * keys are skipped. Way-finding setup runs after the loop, so floors and edges are both
     * present whatever order the keys came in.
     */
    public static IndoorGuide parseConfig(PListArray teams, String guideId, String locale, InputStream input) throws IOException {
        IndoorGuide guide = new IndoorGuide(teams,guideId,locale);
        JsonReader reader = new JsonReader(new InputStreamReader(input));
        reader.beginObject();
        while (reader.hasNext()) {
            String jsonName = reader.nextName();
            if (NAME_AUDIO.equals(jsonName)) {
                guide.mAudio = reader.nextString();
            } else if (NAME_TITLE.equals(jsonName)) {
                guide.mTitle = reader.nextString();
            } else if (NAME_DESCRIPTION.equals(jsonName)) {
                guide.mDescription = reader.nextString();
            } else if (NAME_THUMB.equals(jsonName)) {
                guide.mThumb = reader.nextString();
            }else if(NAME_LOCATION_DETECTION_METHOD.equals(jsonName)){
                String detectionMethodName = reader.nextString();
                // Case-insensitive: NONE and UWB select those methods, and any other text falls
                // back to BEACON.
                guide.mDetectionMethod = StringUtils.equalsIgnoreCase(detectionMethodName,"NONE")?
                        LocationDetectionMethod.NONE:
                        StringUtils.equalsIgnoreCase(detectionMethodName,"UWB")?
                                LocationDetectionMethod.UWB:
                                LocationDetectionMethod.BEACON;
            }
            else if(NAME_LOCAL_SERVER_ADDRESS.equals(jsonName)){
                guide.mLocalServerAddress = reader.nextString();
            }
            else if(NAME_LOCAL_SERVER_APIKEY.equals(jsonName)){
                guide.mLocalServerApiKey = reader.nextString();
            }
            else if (NAME_FLOORS.equals(jsonName)) {
                ArrayList<IndoorFloor> floorList = new ArrayList<>(3);
                reader.beginArray();
                while (reader.hasNext()) {
                    floorList.add(IndoorFloor.fromJson(reader, guide));
                }
                reader.endArray();
                guide.mFloors = new IndoorFloor[floorList.size()];
                floorList.toArray(guide.mFloors);
            } else if (NAME_COUPONS.equals(jsonName)) {
                guide.mCoupons = new ArrayList<>(5);
                reader.beginArray();
                while (reader.hasNext()) {
                    try {
                        // A coupon that throws JSONException is logged and left out, and the loop
                        // goes on with the next element.
                        guide.mCoupons.add(new Coupon(reader, guide));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                reader.endArray();
            } else if (NAME_WAY_EDGES.equals(jsonName)) {
                ArrayList<WayEdge> edgeList = new ArrayList<>(10);
                reader.beginArray();
                while (reader.hasNext()) {
                    edgeList.add(WayEdge.fromJson(reader));
                }
                reader.endArray();
                guide.mWayEdges = new WayEdge[edgeList.size()];
                edgeList.toArray(guide.mWayEdges);
            } else if (NAME_IS_TEST.equals(jsonName)) {
                guide.mIsTest = reader.nextBoolean();
            } else if (NAME_BACKGROUND_LOCATION_SERVICE.equals(jsonName)) {
                guide.mBackgroundLocationService = reader.nextBoolean();
            } else if (NAME_USE_TIMER.equals(jsonName)) {
                guide.mUseTimer = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }

        reader.close();
        // fall back to the catalog title when the config has none
        if(StringUtils.isBlank(guide.mTitle))
        {
            LfyCatalogItem item=LfyMaster.getInstance().getCatalogManager().findGuideById(guide.getId());
            if (item!=null && item.getLocale(locale)!=null)
                guide.mTitle=item.getLocale(locale).getTitle();
        }
        if (guide.mWayEdges != null) {
            // Skipped when there are no way edges, which leaves the indexes null and hasWayFinding
            // false.
            guide.initWayFinding();
        }

        return guide;
    }

    /**
     * Region ids of all floors, in floor order then region order; duplicates are kept.
     */
    public String[] getStationIds() {
        List<String> stationIds = new ArrayList<>();
        for (IndoorFloor floor : mFloors) {
            IndoorRegion[] regions = floor.getRegions();
            for (IndoorRegion region : regions) {
                stationIds.add(region.getId());
            }
        }
        String[] result = new String[stationIds.size()];
        stationIds.toArray(result);
        return result;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getLocale() {
        return mLocale;
    }

    @Override
    public ChallengeStation getTreasure(String id) {
        if (id == null) {
            return null;
        }
        for (IndoorFloor floor : mFloors) {
            for (IndoorRegion region : floor.getRegions()) {
                if (StringUtils.equals(region.getId(), id)) {
                    return region;
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Team> getTeams() {
        // Read-only view over a TreeMap, so iteration runs in ascending team id order.
        return Collections.unmodifiableMap(mTeams);
    }

    @Override
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    @Override
    public void updateTeams(PListArray receivedTeams, String skipId) {
        int receivedTeamsCount = receivedTeams.size();
        for (int i = 0; i < receivedTeamsCount; i++) {
            PListDict configuration = (PListDict) receivedTeams.get(i);
            String teamId = configuration.getConfiguration("id").getValue();
            if (StringUtils.equalsIgnoreCase(teamId, skipId)) {
                if (mTeams.containsKey(teamId)) {
                    mTeams.get(teamId).updateMyTeamFromServer(configuration);
                }
                continue;
            }
            if (!mTeams.containsKey(teamId)) {
                Team team = new Team(configuration);
                mTeams.put(teamId, team);
            } else {
                mTeams.get(teamId).update(configuration);
            }
        }
    }

    public LocationDetectionMethod getLocationDetectionMethod(){
        return mDetectionMethod;
    }
    public String getLocalServerAddress(){
        return mLocalServerAddress;
    }
    public String getLocalServerApiKey(){
        return mLocalServerApiKey;
    }

    public boolean useBackgroundLocationService() {
        return mBackgroundLocationService;
    }

    public boolean isTest() {
        return mIsTest;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public boolean isIndoor() {
        return true;
    }

    @Override
    public boolean useTimer() {
        return mUseTimer;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Resolved on each call; null when the audio name is unset or blank.
     */
    public File getAudioFile() {
        return StringUtils.isNotBlank(mAudio) ?
                LfyResource.getGuideFiles(mId, mLocale, mAudio) : null;
    }

    public IndoorFloor getFloor(int index) {
        return mFloors[index];
    }

    public int getFloorNumber() {
        return mFloors.length;
    }

    public WayEdge[] getWayEdges() {
        return mWayEdges;
    }

    public boolean hasWayFinding() {
        // True only after initWayFinding has registered at least one node.
        return mWayNodes != null && mWayNodes.size() != 0;
    }

    public ArrayList<WayEdge> getEdgesAtFloor(int floorIndex) {
        // Edges whose two ends both lie on this floor; null for a floor without way nodes.
        return mFloorEdges[floorIndex];
    }

    public List<WayEdge> getEdgesForNode(long nodeId) {
        // Edges leaving the node plus two-way edges that end at it; null when the node has none.
        return mNodeEdges.get(nodeId);
    }

    private LongSparseArray<WayNode> getNodesAtFloor(int floorIndex) {
        return mFloorNodes[floorIndex];
    }

    public WayNode getNode(long nodeId) {
        return mWayNodes.get(nodeId);
    }

    /**
     * Finds the region's floor by reference, then keeps that floor's nodes whose point lies in the
     * region's active area. Returns null rather than an empty list when none match.
     */
    public List<WayNode> getNodesInRegion(IndoorRegion region) {
        int floorIndex = floorIndexOfRegion(region);
        // a guide without way finding, or a floor without way nodes, has none in the region
        if (floorIndex == -1 || mFloorNodes == null || getNodesAtFloor(floorIndex) == null) {
            return null;
        }
        List<WayNode> nodes = new ArrayList<>();
        LongSparseArray<WayNode> nodeCollection = getNodesAtFloor(floorIndex);
        for (int i = 0; i < nodeCollection.size(); i++) {
            if (region.getActiveArea().contains(nodeCollection.valueAt(i).point.x, nodeCollection.valueAt(i).point.y)) {
                nodes.add(nodeCollection.valueAt(i));
            }
        }
        return nodes.size() > 0 ? nodes : null;
    }

    public int indexOfFloor(IndoorFloor floor)
    {
        for(int i=0;i<mFloors.length;i++){
            if(mFloors[i]==floor) {
                return i;
            }        }
        return -1;
    }

    /**
     * Index of the first floor holding this exact region object, or -1.
     */
    private int floorIndexOfRegion(IndoorRegion region) {
        for (int i = 0; i < mFloors.length; i++) {
            if (mFloors[i].indexOfRegion(region) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds every way-finding index from the floors' way nodes and mWayEdges, so both mFloors and
     * mWayEdges must already be set.
     */
    private void initWayFinding() {
        // Java cannot create a generic array directly, hence Array.newInstance.
        mFloorEdges = (ArrayList<WayEdge>[]) Array.newInstance(ArrayList.class, mFloors.length);
        mFloorNodes = new LongSparseArray[mFloors.length];
        mNodeEdges = new LongSparseArray<>();
        mWayNodes = new LongSparseArray<>();
        for (int i = 0; i < mFloors.length; i++) {
            WayNode[] nodes = mFloors[i].getWayNodes();
            if (nodes == null) {
                Log.e(TAG, "Floor has no way node");
            } else {
                mFloorNodes[i] = new LongSparseArray<>(nodes.length);
                for (WayNode node : nodes) {
                    // append stores the node under its id and replaces any earlier node with the
                    // same id, so an id shared by two floors keeps the later floor's node in
                    // mWayNodes.
                    mFloorNodes[i].append(node.id, node);
                    mWayNodes.append(node.id, node);
                }
                mFloorEdges[i] = new ArrayList<WayEdge>();
            }
        }
        for (WayEdge edge : mWayEdges) {
            int floorOfFromNode = -1, floorOfToNode = -1;
            for (int floorIndex = 0; floorIndex < mFloors.length; floorIndex++) {
                // Finds the floor of each end; the scan stops as soon as both are known.
                if (mFloorNodes[floorIndex] != null && mFloorNodes[floorIndex].get(edge.fromNodeId) != null) {
                    floorOfFromNode = floorIndex;
                }
                if (mFloorNodes[floorIndex] != null && mFloorNodes[floorIndex].get(edge.toNodeId) != null) {
                    floorOfToNode = floorIndex;
                }
                if (floorOfFromNode != -1 && floorOfToNode != -1) {
                    break;
                }
            }
            // only edges whose both ends lie on the same floor belong to that floor
            if (floorOfFromNode != -1 && floorOfFromNode == floorOfToNode) {
                mFloorEdges[floorOfFromNode].add(edge);
            }
            // Every edge goes into the adjacency map, even one spanning two floors or naming an
            // unknown node.
            List<WayEdge> array = mNodeEdges.get(edge.fromNodeId);
            if (array == null) {
                array = new ArrayList<>();
            }
            array.add(edge);
            // append replaces the entry for an existing key, here with the same list, so the
            // node's list keeps growing.
            mNodeEdges.append(edge.fromNodeId, array);

            // A two-way edge is also listed under its to node: A→B two-way appears for both A and
            // B, while one-way appears only for A.
            if (edge.direction == WayEdge.EdgeDirection.TWO_WAY) {
                array = mNodeEdges.get(edge.toNodeId);
                if (array == null) {
                    array = new ArrayList<>();
                }
                array.add(edge);
                mNodeEdges.append(edge.toNodeId, array);
            }
        }
    }

    public void initTeams(PListArray teams) {
        // Reuses the same map instance; null or empty teams leave it empty.
        if (mTeams != null) {
            mTeams.clear();
        } else {
            mTeams = new TreeMap<>();
        }
        if (teams == null || teams.size() == 0) {
            return;
        }

        for (int i = 0; i < teams.size(); i++) {
            // Teams are keyed by their own id, so a repeated id keeps the last dict.
            Team team = new Team((PListDict) teams.get(i));
            mTeams.put(team.getId(), team);
        }
    }

}
