/*
 * Links a production object (a material, a material group or a material control group) to a
 * production line, with a priority and an audit date. getSortProductionLineIds takes a list of
 * these links and a material id and keeps only the links that apply to that material, using the
 * group-to-material maps held by MpsUnscheduModel. It returns them ordered by priority and then by
 * audit date. The constructor fills every field except the audit date, which must be set through
 * setAuditDate before sorting.
 */
package kd.mmc.pfcs.calcnode.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料分配生产线实体
 *
 */
public class MpsMaToProLineModel {

    private String productionType;

    private long productionid;

    private long productionLineid;

    private String productionLineName;

    private int prolineprio;

    private Date auditDate;


    /**
     * The first object gives the production type, the production object id through pronum.id, and
     * the line priority; the second gives the line id and name.
     */
    public MpsMaToProLineModel(DynamicObject dynamicObject, DynamicObject productionLineDyn) {
        this.productionType = dynamicObject.getString("protype");
        this.productionid = dynamicObject.getLong("pronum.id");
        this.prolineprio = dynamicObject.getInt("prolineprio");
        this.productionLineid = productionLineDyn.getLong("id");
        this.productionLineName = productionLineDyn.getString("name");
    }

    public MpsMaToProLineModel() {
    }

    public long getProductionLineid() {
        return productionLineid;
    }

    public void setProductionLineid(long productionLineid) {
        this.productionLineid = productionLineid;
    }

    public int getProlineprio() {
        return prolineprio;
    }

    public void setProlineprio(int prolineprio) {
        this.prolineprio = prolineprio;
    }

    public String getProductionType() {
        return productionType;
    }

    public void setProductionType(String productionType) {
        this.productionType = productionType;
    }

    public long getProductionid() {
        return productionid;
    }

    public void setProductionid(long productionid) {
        this.productionid = productionid;
    }

    public String getProductionLineName() {
        return productionLineName;
    }

    public void setProductionLineName(String productionLineName) {
        this.productionLineName = productionLineName;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    /**
     * 获取符合根据生产线优先级，时间戳排序后的生产线id集合
     */
    public List<MpsMaToProLineModel> getSortProductionLineIds(List<MpsMaToProLineModel> mpsMaToProLineModels,
                                                              Long matId, MpsUnscheduModel mpsUnscheduModel) {

        // Both maps are looked up by the production id of a group link and give a set of material
        // ids. A material-group link is checked against matTypeTomat and a control-group link
        // against matGroupTomat. A group none of whose materials is among the orders has no entry
        // and matches nothing.
        Map<Long, Set<Long>> matTypeTomat = mpsUnscheduModel.getMatTypeTomat();

        Map<Long, Set<Long>> matGroupTomat = mpsUnscheduModel.getMatGroupTomat();

        List<MpsMaToProLineModel> matToProLineModelList = new ArrayList<MpsMaToProLineModel>(16);

        // A null list gives an empty result, and links of any other production type are dropped.
        if (mpsMaToProLineModels != null) {

            for (MpsMaToProLineModel maToProLineModel : mpsMaToProLineModels) {

                String productionType = maToProLineModel.getProductionType();
                Long productionid = maToProLineModel.getProductionid();

                if ("bd_material".equals(productionType)) {

                    if (productionid.equals(matId)) {
                        matToProLineModelList.add(maToProLineModel);
                    }
                } else if ("bd_materialgroup".equals(productionType)) {
                    Set<Long> matids = matTypeTomat.get(productionid);
                    if (matids != null && matids.contains(matId)) {
                        matToProLineModelList.add(maToProLineModel);
                    }

                } else if ("bd_materialcontrolgroup".equals(productionType)) {
                    Set<Long> matids = matGroupTomat.get(productionid);
                    if (matids != null && matids.contains(matId)) {
                        matToProLineModelList.add(maToProLineModel);
                    }
                }

            }
        }

        // Priority 0 sorts after every nonzero priority, and nonzero priorities sort in ascending
        // order; for example, priorities 3, 0, 1 come out as 1, 3, 0.
        matToProLineModelList.sort(new Comparator<MpsMaToProLineModel>() {
            @Override
            public int compare(MpsMaToProLineModel o1, MpsMaToProLineModel o2) {

                int priority1 = o1.getProlineprio();
                int priority2 = o2.getProlineprio();

                if (priority1 == 0) {
                    return priority2 == 0 ? 0 : 1;
                }
                if (priority2 == 0) {
                    return -1;
                }
                return priority1 - priority2;
            }
        }.thenComparing(new Comparator<MpsMaToProLineModel>() {
            @Override
            public int compare(MpsMaToProLineModel o1, MpsMaToProLineModel o2) {
                // When two links share a priority, the later audit date comes first, so both dates
                // must be non-null.
                return o2.getAuditDate().compareTo(o1.getAuditDate());
            }
        }));

        return matToProLineModelList;
    }
}
