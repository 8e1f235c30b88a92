/*
 * Constant Chinese interface text: yes/no labels, mission briefings, help lines and tutorial tips.
 */
package unnamed;

public final class Texts {
    static {
        String[] musicLabels = {"音乐开", "音乐关"};
    }

    public static final String[] yesNoLabels = {"是", "否"};

    /**
     * Each row holds a mission number label, a bracketed heading, then a brief whose lines are
     * joined with '|'.
     */
    public static final String[][] missionTable = {
        {"任务一", "【使命】", "潜入海盗基地|拿回遗落图纸|完成历史使命"},
        {"任务二", "【铲除】", "阻止海盗行动|粉碎秘密交易|铲除海盗头目"},
        {"任务三", "【潜入】", "登上海盗兵船|消灭船上海盗|进入船舱内部"},
        {"任务四", "【解救】", "潜入船舱内部|解救被劫人质|顺利完成任务"},
        {"任务五", "【转移】", "消灭纨绔海盗|迅速突出重围|成功转移人质"},
        {"任务六", "【粉碎】", "粉碎海盗计划|找到海盗老巢|寻找幕后黑手"}
    };

    /**
     * The first entry is a heading and the rest are one-line key hints.
     */
    public static final String[] helpLines = {"游戏诀窍：", "0键调整扔雷轨迹，5键扔雷", "*键开启狙击功能", "敌人处于主角头上方时，可按5键将敌人拽下", "1键更换弹夹；3键切换武器", "7、9键翻滚躲避", "#键可以显示/隐藏底部的信息栏"};
    public static final String[] tipLines = {"4/6键左右移动", "5键攻击，1键更换弹夹，3键更换武器", "武器箱中放有新武器，注意收集", "铁管上：4、6键左右移动，8键下跳", "连击2键恢复平衡", "医疗箱可以恢复生命", "弹药箱补充当前装备的武器子弹", "靠近移动箱子,4/6键移动箱子", "4/6键左右摆动，5键跳离，", "2/8键上下移动，5键跳离，静止4/6键可转向", "双击6键，按2键大跳", "0键调整扔雷轨迹，5键扔雷", "2键躲避暗室内", "撑墙中2/8键上下移动", "激光，触碰有伤害", "提示信息10|内容", "提示信息11|内容", "提示信息12|内容", "提示信息13|内容", "提示信息14|内容", "提示信15|内容", "提示信息16|内容", "提示信息17|内容", "提示信息18|内容", "提示信息19|内容", "提示信息20|内容"};
}
