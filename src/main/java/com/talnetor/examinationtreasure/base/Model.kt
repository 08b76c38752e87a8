/*
 * Plain data classes describing parsed local question-bank data, server responses and per-question
 * answering state, with no behaviour beyond what Kotlin generates for data classes. LocalResolve
 * bundles the parsed lists, which refer to each other by integer id: a Title's subject_id,
 * special_id, section_id and year_id hold the id values of a Subject, Special, Section and Year.
 * QueryModel and each of its Menu options carry a BasicInformation. GridStatus nests Tag, Wrong
 * and CollectModel, and BehaviorReload holds a list of GridStatus.
 */
package com.talnetor.examinationtreasure.base

import com.talnetor.examinationtreasure.bean.b_main.ShortTable

/**
 * Model has no state of its own; the nested classes are not inner, so they are built directly as
 * Model.Subject(...) without a Model instance.
 */
class Model {
    //本地解析bean数据
    data class  LocalResolve(val subjectList: List<Subject>, val titleList: List<Title>,
                             val specialList: List<Special>,val sectionList: List<Section>,val yearList: List<Year>,
                             val shortAnswerList: List<ShortTable>,val versionName: String, val status: Int)
    /**
     * Section and Special put id and name in opposite orders, so positional constructor calls must
     * follow each class's own order.
     */
    data class Section(val section_name: String, val id: Int)
    data class Special(val id: Int, val special_name: String)
    data class Subject(val subject_name: String, val id: Int, val grade: String)
    data class Year(val id: Int, val year_name: String)
    /**
     * Each option A to D is split into a String field ending in 1 and an Int field ending in 2;
     * only explain_img and answer_img may be null.
     */
    data class Title(val subject_id: Int, val explain_img: String?, val special_id: Int, val chooseStatus: Int,
                     val tname: String, val answerExplain: String, val year_id: Int,
                     val answerD1: String, val section_id: Int, val answerB1: String,
                     val answerC2: Int, val answerC1: String, val answerD2: Int,
                     val answerA2: Int, val answer_img: String?, val answerA1: String,
                     val answerB2: Int, val id: Int, val status: Int,val createDate: String)
    /**
     * DBResult has its own status alongside the status inside VersionResult, so the two values can
     * differ.
     */
    data class DBResult(val versionResult: VersionResult, val status: Int)
    data class VersionResult(val id: Int, val versionName: String, val status: Int, val createDate: String)
    //图片列表
    data class PhotoList(val id: Int,val path: String,val bucketId: String,val bucketDisplayName: String,val count: Int)

    data class U116(val BannerInviteBean: List<Banner>, val status: Int)
    data class Banner(val InviteUrl: String?, val title: String?, val content: String?, val status: Int, val id: Int)

    data class U119(val resultList: List<FeeSchedule>,val userYearMember: List<UserPurchased>, val status: Int)
    data class FeeSchedule(val id: Int, val yearName: String, val subjectId: String, val status: Int)
    data  class UserPurchased(val createDate: String,val member_date: String, val subject_memberId: Int)

    //bean数据改
    data class QueryModel(  val id: Int, val title: String, val answerImg: String, val original: List<Model.Menu>,
                            val answerExplain: String, val explainImg: String,val basic:BasicInformation)

    /**
     * Because isSelected is a constructor property, it takes part in the generated equals and
     * hashCode, so toggling it changes how two otherwise equal Menu values compare.
     */
    data class Menu(val content: String?, val status: Int?,val basic:BasicInformation,var isSelected: Boolean = false)
    /*
    题库list总样式
     */
    data class BasicInformation(
                              var isSingle: Boolean=true,
                              var correctSum: Int=0,
                              var isAnswered: Boolean=false,
                              var error: Boolean=false
                              )
    /*
    恢复答题状态
     */
    data class BehaviorReload(var id:String?,
                              var currentItem:Int,
                              var correctCount:Int,
                              var errorCount:Int,
                              val menu:List<GridStatus>,
                              var length:Int=-1)
    //答题
    data  class  GridStatus(var id:String,
                            var titleId:Int,
                            var tag:Tag=Tag(),
                            var wrongMenu:Wrong=Wrong(),
                            var collect:CollectModel=CollectModel(),
                            var error:Boolean=false,
                            var answered:Boolean=false,
                            var indexName:Int=-1
    )
   //标签
    data  class Tag(var isTag: Boolean = false,var tagContent: String = "")
    //收藏
    data class CollectModel(var id:String="", var titleId:Int=-1, var isCollect:Boolean=false)
    //错题本
    data class Wrong(var id:String="", var titleId:Int=0, var createDate:String="", var correctCount:Int=0,var userId:Int=0)

    /**
     * errorCount defaults to 0 and is mutable, while the menu list reference is fixed.
     */
    data class  WrongModel(val menu:List<ChapterMenu>,var  errorCount:Int=0)
    data class ChapterMenu(val sectionId:Int,val sum:Int,val title:String)

}
