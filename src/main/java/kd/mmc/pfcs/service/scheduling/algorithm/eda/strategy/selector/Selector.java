/*
 * Ranks and filters candidate scheduling solutions over three objectives, F1, F2 and F3. selectN
 * and selectPareto both start from nonDominatedSort, which splits the list into successive fronts.
 * selectN then fills up to n solutions front by front and calls crowdingSort to order the front
 * that only partly fits. sortSolutions orders solutions by per-evaluator scores read from each
 * solution's objective score map. dedupSolutions drops any solution whose signatureOf hash, built
 * from rounded objectives and per-line material and quantity sequences, has already been seen. No
 * state is kept between calls.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.selector;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.LegacySelectorImpl;
import kd.mmc.pfcs.service.scheduling.model.ScheduledItem;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluator;

public class Selector implements LegacySelectorImpl {
    @Override
    public List<Solution> merge(List<Solution> p1, List<Solution> p2) {
        return null;
    }

    @Override
    public List<Solution> selectN(List<Solution> S, int n, boolean isPareto) {
        List<List<Solution>> fronts = nonDominatedSort(S);
        List<Solution> Pn = new ArrayList<>();
        if (fronts.isEmpty()) {
            return Pn;
        }
        if (!isPareto) {
            for (List<Solution> f : fronts) {
                // Whole fronts are taken while they fit. The first front that would overflow is
                // reordered in place by crowdingSort, truncated to fill the remaining slots, and
                // the loop stops. Example: with n=5 and front sizes 3 and 4, all 3 are taken, then
                // the 2 best-spread solutions of the second front.
                if (Pn.size() + f.size() <= n) {
                    Pn.addAll(f);
                } else {
                    crowdingSort(f);
                    for (Solution s : f) {
                        if (Pn.size() >= n) {
                            break;
                        }
                        Pn.add(s);
                    }
                    break;
                }
            }
        }else{
            List<Solution> f = fronts.get(0);
            // Only the first front is used here. When it has at least n entries, a subList view
            // backed by that front is returned; otherwise the whole front is returned, even if it
            // holds fewer than n.
            Pn =f.size() >= n ? f.subList(0, n) : f;
        }
        return Pn;
    }

    @Override
    public List<Solution> selectPareto(List<Solution> S) {
        List<List<Solution>> fronts = nonDominatedSort(S);
        // Index 0 always exists, because nonDominatedSort always adds the first front, even when
        // that front is empty.
        return fronts.get(0);
    }

    @Override
    public boolean dominates(Solution a, Solution b) {
        return dominates3(a, b);
    }

    public boolean dominates3(Solution a, Solution b) {
        double EPS = 1E-9;
        // noWorse holds only when no objective of a falls below b's by more than EPS, and
        // strictlyBetter needs at least one to exceed b's by more than EPS, so larger values
        // count as better and near-ties within EPS never dominate.
        boolean noWorse = a.getF1() >= b.getF1() - EPS && a.getF2() >= b.getF2() - EPS && a.getF3() >= b.getF3() - EPS;
        boolean strictlyBetter = a.getF1() > b.getF1() + EPS || a.getF2() > b.getF2() + EPS || a.getF3() > b.getF3() + EPS;
        return noWorse && strictlyBetter;
    }

    public List<List<Solution>> nonDominatedSort(List<Solution> S) {
        int n = S.size();
        // S_p[i] collects the indices that solution i dominates, and n_p[i] counts how many
        // solutions dominate i. Both come from an O(n²) pairwise scan.
        List<Integer>[] S_p = new List[n];
        int[] n_p = new int[n];
        List<List<Solution>> fronts = new ArrayList<>();
        List<Integer> front0 = new ArrayList<>(8);

        // 初始化
        for (int i = 0; i < n; i++) {
            S_p[i] = new ArrayList<>();
            n_p[i] = 0;
        }

        // 计算支配关系
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) continue;

                // p 支配 q
                if (dominates3(S.get(i), S.get(j))) {
                    S_p[i].add(j);
                } else if (dominates3(S.get(j), S.get(i))) { // q 支配 p
                    n_p[i]++;
                }
            }
        }

        // 收集不被任何解支配的索引，构成第一前沿
        for (int i = 0; i < n; i++) {
            if (n_p[i] == 0) {
                front0.add(i);
            }
        }

        // 从索引生成Solution列表
        List<Solution> paretoFrontSolutions = new ArrayList<>(8);
        for (int i : front0) {
            paretoFrontSolutions.add(S.get(i));
        }
        // The first front is added even when it is empty, so the result is never an empty list.
        fronts.add(paretoFrontSolutions);

        // 逐层构建后续前沿
        List<Integer> Q = front0;
        // Each processed front decrements the dominator count of every solution it dominates, and
        // a count reaching zero places that index in the next front. Example: a dominates b and c,
        // and b dominates c, giving counts 0, 1 and 2. The fronts come out as {a}, then {b}, then
        // {c}.
        while (!Q.isEmpty()) {
            List<Integer> R = new ArrayList<>(8);
            for (int p : Q) {
                for (int q : S_p[p]) {
                    if (--n_p[q] == 0) {
                        R.add(q);
                    }
                }
            }
            // A count drops to zero only once, so each index lands in exactly one front, and the
            // loop ends when a pass yields nothing new.
            if (R.isEmpty()) break;

            // 将每个前沿的索引列表转换为Solution列表
            List<Solution> frontSolutions = new ArrayList<>(8);
            for (int i : R) {
                frontSolutions.add(S.get(i));
            }
            fronts.add(frontSolutions);

            Q = R;
        }
        return fronts;
    }

    public void crowdingSort(List<Solution> front) {
        int n = front.size();
        // With two or fewer solutions every one is a boundary point, so the list is left in its
        // current order.
        if (n <= 2) return; //NOSONAR
        double[] dist = new double[n];
        Integer[] ord = new Integer[n];

        for (int i = 0; i < n; i++) {
            ord[i] = i;
            dist[i] = 0.0;
        }

        Arrays.sort(ord, (i, j)
                -> Double.compare(front.get(i).getF1(), front.get(j).getF1()));
        int idxMinF = ord[0];
        // The lowest and highest solutions on each objective get infinite distance, so they sort
        // ahead of all interior solutions.
        dist[ord[n - 1]] = Double.POSITIVE_INFINITY;
        dist[idxMinF] = Double.POSITIVE_INFINITY;
        double fmin = front.get(ord[0]).getF1();
        double fmax = front.get(ord[n - 1]).getF1();
        // Flooring the range avoids division by zero when all values are equal; interior gaps are
        // then zero.
        double range = Math.max(1e-12, fmax - fmin);
        for (int k = 1; k < n - 1; k++) {
            double nextObj = front.get(ord[k + 1]).getF1();
            double prevObj = front.get(ord[k - 1]).getF1();
            // Example: F1 values sorted as 1, 2, 4, 5 give a range of 4, so the solution at 2
            // gains (4-1)/4 = 0.75.
            dist[ord[k]] += (nextObj - prevObj) / range;
        }

        // The same pass is repeated for F2 and then F3, and distances add up across the three
        // objectives.
        Arrays.sort(ord, (i, j) -> Double.compare(front.get(i).getF2(), front.get(j).getF2()));
        int idxMinS = ord[0];
        dist[ord[n - 1]] = Double.POSITIVE_INFINITY;
        dist[idxMinS] = Double.POSITIVE_INFINITY;
        fmin = front.get(ord[0]).getF2();
        fmax = front.get(ord[n - 1]).getF2();
        range = Math.max(1e-12, fmax - fmin);
        for (int k = 1; k < n - 1; k++) {
            double nextObj = front.get(ord[k + 1]).getF2();
            double prevObj = front.get(ord[k - 1]).getF2();
            dist[ord[k]] += (nextObj - prevObj) / range;
        }

        Arrays.sort(ord, (i, j) -> Double.compare(front.get(i).getF3(), front.get(j).getF3()));
        int idxMinM = ord[0];
        dist[ord[n - 1]] = Double.POSITIVE_INFINITY;
        dist[idxMinM] = Double.POSITIVE_INFINITY;
        fmin = front.get(ord[0]).getF3();
        fmax = front.get(ord[n - 1]).getF3();
        range = Math.max(1e-12, fmax - fmin);
        for (int k = 1; k < n - 1; k++) {
            double nextObj = front.get(ord[k + 1]).getF3();
            double prevObj = front.get(ord[k - 1]).getF3();
            dist[ord[k]] += (nextObj - prevObj) / range;
        }

        List<Integer> idx = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            idx.add(i);
        }
        // Sorting by descending distance puts boundary points first. List.sort is stable, so ties
        // keep their earlier order.
        idx.sort((i, j) -> Double.compare(dist[j], dist[i]));
        List<Solution> ranked = new ArrayList<>(n);
        for (Integer i : idx) {
            ranked.add(front.get(i));
        }
        // The caller's list is rewritten in place rather than replaced by a new list.
        front.clear();
        front.addAll(ranked);
    }

    /**
     * 对解列表按照评价得分从高到低进行排序。
     * @param solutions 需要排序的解列表。
     * @param objectiveEvaluatorName 目标评价器名称。
     * @return按评价得分排序后的新列表，如果输入为空或null则返回一个空的不可变列表(immutable empty list)。
     */
    @Override
    public List<Solution> sortSolutions(List<Solution> solutions, String objectiveEvaluatorName) {
        if (solutions == null || solutions.isEmpty()) {
            return Collections.emptyList();
        }

        return switch (objectiveEvaluatorName) {
            // For each named evaluator the highest score comes first. A solution with no matching
            // score is ranked as 0.0.
            case "DeliveryEvaluator" -> solutions.stream()
                    .sorted(Comparator.comparingDouble(Selector::deliveryScore).reversed())
                    .collect(Collectors.toList());
            case "ChangeoverEvaluator" -> solutions.stream()
                    .sorted(Comparator.comparingDouble(Selector::changeoverScoreAsc).reversed())
                    .collect(Collectors.toList());
            case "MachineEvaluator" -> solutions.stream()
                    .sorted(Comparator.comparingDouble(Selector::machineUtilDesc).reversed())
                    .collect(Collectors.toList());
            default -> solutions.stream()
                    .sorted(Comparator.comparingDouble(Selector::deliveryScore).reversed()
                            .thenComparingDouble(Selector::changeoverScoreAsc).reversed()
                            .thenComparingDouble(Selector::machineUtilDesc).reversed())
                    .collect(Collectors.toList());
        };
    }

    // -------- helpers --------
    public static double deliveryScore(Solution s) {
        return extractObjective(s, "DeliveryEvaluator", 0.0);
    }

    public static double changeoverScoreAsc(Solution s) {
        return extractObjective(s, "ChangeoverEvaluator", 0.0);
    }

    public static double machineUtilDesc(Solution s) {
        return extractObjective(s, "MachineEvaluator", 0.0);
    }

    private static double extractObjective(Solution s, String wantedName, double defaultVal) {
        if (s == null) return defaultVal;

        Map<ObjectiveEvaluator, Double> map = s.getObjectiveScoreMap();
        if (map == null || map.isEmpty()) return defaultVal;

        // Evaluators are matched by getName through a linear scan, and the first matching entry's
        // value is returned.
        for (Map.Entry<ObjectiveEvaluator, Double> e : map.entrySet()) {
            ObjectiveEvaluator key = e.getKey();
            String name = (key.getName());
            if (wantedName.equals(name)) {
                return e.getValue();
            }
        }

        return defaultVal;
    }

    /**
     * 按解的签名去重，保留每个签名首次出现的解。
     * @param solutions 待去重的解列表。
     * @return去重后的新列表，如果输入为空或null则返回空列表。
     */
    @Override
    public List<Solution> dedupSolutions(List<Solution> solutions, int POINTS_OBJ_SCALE, int POINTS_QTY_SCALE) {
        if (solutions == null || solutions.isEmpty()) {
            return Collections.emptyList();
        }

        // 记录已出现的签名
        Set<String> seen = new HashSet<>(32); //NOSONAR
        List<Solution> result = new ArrayList<>(solutions.size());

        for (Solution s : solutions) {
            // seen.add returns false for a signature already recorded, so only the first
            // occurrence is kept and input order is preserved.
            String sig = signatureOf(s, POINTS_OBJ_SCALE, POINTS_QTY_SCALE);
            if (seen.add(sig)) {
                result.add(s);
            }
        }

        return result;
    }

    /** 计算解的签名（降精度目标值 + SEQ 内容的 SHA-256，并包含每条 ScheduledItem 的 qty） */
    public static String signatureOf(Solution s,  int POINTS_OBJ_SCALE, int POINTS_QTY_SCALE) {
        StringBuilder sb = new StringBuilder(1024); //NOSONAR
        // HALF_UP rounding to POINTS_OBJ_SCALE makes objectives that differ only below that scale
        // share a signature. With scale 3, both 0.12345 and 0.1234 become 0.123.
        BigDecimal f1 = bd(s.getF1()).setScale(POINTS_OBJ_SCALE, RoundingMode.HALF_UP);
        BigDecimal f2 = bd(s.getF2()).setScale(POINTS_OBJ_SCALE, RoundingMode.HALF_UP);
        BigDecimal f3 = bd(s.getF3()).setScale(POINTS_OBJ_SCALE, RoundingMode.HALF_UP);
        sb.append("F:").append(f1.toPlainString()).append('|')
                .append(f2.toPlainString()).append('|')
                .append(f3.toPlainString());

        Map<Long, List<ScheduledItem>> scheduleMap = s.getSequenceMap();
        if (scheduleMap == null || scheduleMap.isEmpty()) {
            sb.append("|SEQ:EMPTY");
        } else {
            // 为了确定性，按 lineId 升序遍历
            List<String> lineIds = scheduleMap.keySet().stream()
                    .map(Object::toString)
                    .sorted(Comparator.nullsFirst(Comparator.naturalOrder())).collect(Collectors.toList());

            sb.append("|SEQ:");
            for (String lineId : lineIds) {
                if (lineId == null) {
                    continue; // NOSONAR
                }
                sb.append("{L=").append(lineId).append(':');
                // The string id is turned back into a Long so it can be used as a map key.
                List<ScheduledItem> items = scheduleMap.getOrDefault(Long.valueOf(lineId), Collections.emptyList());
                for (ScheduledItem it : items) {
                    // Null items and null quantities are encoded as NULL and zero, so they still
                    // shape the signature.
                    String mat = it == null ? "NULL" : String.valueOf(it.getMaterialIdStr());
                    BigDecimal qty = (it == null ? BigDecimal.ZERO : nz(it.getQty()))
                            .setScale(POINTS_QTY_SCALE, RoundingMode.HALF_UP);
                    sb.append('(').append(mat).append(',').append(qty.toPlainString()).append(')');
                }
                sb.append('}');
            }
        }
        // Hashing turns a string of arbitrary length into a fixed 64-character hex key.
        return sha256Hex(sb.toString());
    }

    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(h.length * 2);
            for (byte b : h) {
                // Each byte becomes two lowercase hex digits, padded with a leading zero.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If hashing fails, the raw signature string is returned, and it still works as a
            // dedup key.
            return s; // 兜底
        }
    }

    private static BigDecimal bd(double v) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its full
        // binary expansion.
        return BigDecimal.valueOf(v);
    }
    private static BigDecimal nz(BigDecimal x) {
        return x == null ? BigDecimal.ZERO : x;
    }
}
